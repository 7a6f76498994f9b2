/* Stand-in for the host API (Confluence), which no registry serves: only what the project calls. */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/** No renderer: storage text is given back as view; macros are found with jsoup. */
public class XhtmlContent
{
    public String convertStorageToView(String storage, ConversionContext conversionContext)
    {
        return storage;
    }

    /**
     * Hands every {@code ac:structured-macro} (in document order) to the handler, with its
     * {@code ac:name} and the text of its own {@code ac:plain-text-body} ("" when it has none).
     */
    public void handleMacroDefinitions(String storage, ConversionContext conversionContext, MacroDefinitionHandler handler)
            throws XhtmlException
    {
        if (storage == null)
        {
            throw new XhtmlException("No storage content");
        }
        Document document = Jsoup.parse(storage, "", Parser.xmlParser());
        for (Element macro : document.getElementsByTag("ac:structured-macro"))
        {
            String body = "";
            for (Element child : macro.children())
            {
                if (child.tagName().equals("ac:plain-text-body"))
                {
                    body = child.wholeText();
                    break;
                }
            }
            handler.handle(new MacroDefinition(macro.attr("ac:name"), body));
        }
    }
}
