package org.ellaria.confluence.scriptutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.sun.net.httpserver.HttpServer;
import org.ellaria.confluence.macroutil.MacroInfo;

/** A plug-in's macro that runs a job of the test, and a local HTTP server. */
class JobMacro extends ScriptMacro {

    /**
     * The body of a test macro; it gets the macro itself so it can call the inherited helpers.
     */
    interface Job {
        Object run(JobMacro macro, MacroInfo info) throws Exception;
    }

    Job job;

    /**
     * Uses fresh managers and passes null as the request factory.
     */
    JobMacro(Job job) {
        this(job, new SettingsManager(), new BootstrapManager(), new PageTemplateManager(), new SpaceManager(),
                new PageManager(), new PermissionManager(), new AttachmentManager(), null);
    }

    JobMacro(Job job, SettingsManager settings, BootstrapManager bootstrap, PageTemplateManager templates,
            SpaceManager spaces, PageManager pages, PermissionManager permissions, AttachmentManager attachments,
            NonMarshallingRequestFactory requestFactory) {
        super(settings, bootstrap, templates, spaces, pages, permissions, attachments, new LocaleManager(),
                new I18NBeanFactory(), new XhtmlContent(), requestFactory);
        this.job = job;
    }

    @Override
    protected String execute(MacroInfo info) throws MacroExecutionException {
        try {
            // String.valueOf turns a null result into the text "null" instead of failing.
            return String.valueOf(job.run(this, info));
        } catch (MacroExecutionException e) {
            // Rethrown as is so the original message stays exactly what the test expects.
            throw e;
        } catch (Exception e) {
            // toString adds the exception class name before the message, for example
            // java.lang.IllegalStateException: boom.
            throw new MacroExecutionException(e.toString(), e);
        }
    }

    public BodyType getBodyType() {
        return BodyType.PLAIN_TEXT;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    static ConversionContext context() {
        // The page gets no id; it only gives the context a page in space DOC.
        return new ConversionContext(new PageContext(new Page(new Space("DOC", "Docs"), "Home")));
    }

    static String run(Map<String, String> params, Job job) throws MacroExecutionException {
        // The parameters are copied into a HashMap, and the macro body is always "body".
        return new JobMacro(job).execute(new HashMap<>(params), "body", context());
    }

    /** Answers with the status a path ending in /404 names (else 200) and the query, X-T and Authorization. */
    static HttpServer server() throws IOException {
        // Port 0 lets the system choose a free port; callers read the chosen one from the returned
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // A path ending in /slow waits 300 ms before answering; an interrupt just ends the
            // wait early.
            if (path.endsWith("/slow")) try { Thread.sleep(300); } catch (InterruptedException e) { }
            // Missing parts appear as the text "null", so a request without query or headers gets
            // "null null null".
            byte[] body = (x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("X-T") + " "
                    + x.getRequestHeaders().getFirst("Authorization")).getBytes();
            // Any path ending in three digits uses them as the status, so /a/503 answers 503;
            // every other path answers 200.
            x.sendResponseHeaders(path.matches(".*/\\d{3}") ? Integer.parseInt(path.substring(path.length() - 3)) : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return server;
    }
}
