/* Stand-in for the host API (SAL), which no registry serves: only what the project calls. */
package com.atlassian.sal.api.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host's request factory: a small working HTTP client on the JDK's {@link HttpClient}
 * (JVM proxy settings apply, redirects are followed). Tests pass {@code new HttpClientRequestFactory()}.
 */
public class HttpClientRequestFactory implements NonMarshallingRequestFactory<Request<?, Response>>
{
    private static final HttpClient SHARED_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public HttpClientRequest createRequest(Request.MethodType methodType, String url)
    {
        return new HttpClientRequest(methodType, URI.create(url));
    }

    public static class HttpClientRequest implements Request<HttpClientRequest, Response>
    {
        private final Request.MethodType methodType;
        private final URI uri;
        private final List<String[]> headers = new ArrayList<>();
        private int connectionTimeout;

        public HttpClientRequest(Request.MethodType methodType, URI uri)
        {
            this.methodType = methodType;
            this.uri = uri;
        }

        @Override
        public HttpClientRequest setConnectionTimeout(int connectionTimeout)
        {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        @Override
        public HttpClientRequest addHeader(String headerName, String headerValue)
        {
            headers.add(new String[] {headerName, headerValue});
            return this;
        }

        @Override
        public void execute(ResponseHandler<? super Response> responseHandler) throws ResponseException
        {
            responseHandler.handle(send());
        }

        /** Sends the request and gives the whole response back. */
        public Response send() throws ResponseException
        {
            HttpClient client = SHARED_CLIENT;
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                    .method(methodType.name(), HttpRequest.BodyPublishers.noBody());
            if (connectionTimeout > 0)
            {
                Duration timeout = Duration.ofMillis(connectionTimeout);
                client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(timeout)
                        .build();
                // The same timeout also bounds the wait for the whole response, unlike SAL, where
                // setConnectionTimeout covers only connecting and a separate socket timeout covers
                // reads. A request with a timeout also gets its own new client instead of the
                // shared one, and a value of zero or below leaves both without a limit.
                builder.timeout(timeout);
            }
            try
            {
                for (String[] header : headers)
                {
                    builder.header(header[0], header[1]);
                }
                HttpResponse<byte[]> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
                return new HttpClientResponse(response.statusCode(), response.body(),
                        response.headers().firstValue("Content-Type").orElse(null));
            }
            catch (IOException | IllegalArgumentException e)
            {
                throw new ResponseException(e.toString(), e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new ResponseException(e.toString(), e);
            }
        }
    }

    public static class HttpClientResponse implements Response
    {
        private final int statusCode;
        private final byte[] body;
        private final Charset charset;

        public HttpClientResponse(int statusCode, byte[] body, String contentType)
        {
            this.statusCode = statusCode;
            this.body = body == null ? new byte[0] : body;
            this.charset = charsetOf(contentType);
        }

        @Override
        public int getStatusCode()
        {
            return statusCode;
        }

        @Override
        public String getStatusText()
        {
            return statusText(statusCode);
        }

        @Override
        public String getResponseBodyAsString()
        {
            return new String(body, charset);
        }

        @Override
        public InputStream getResponseBodyAsStream()
        {
            return new ByteArrayInputStream(body);
        }

        @Override
        public boolean isSuccessful()
        {
            return statusCode >= 200 && statusCode <= 299;
        }

        private static Charset charsetOf(String contentType)
        {
            if (contentType != null)
            {
                for (String part : contentType.split(";"))
                {
                    String trimmed = part.trim();
                    if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset="))
                    {
                        try
                        {
                            return Charset.forName(trimmed.substring(8).replace("\"", "").trim());
                        }
                        catch (IllegalArgumentException e)
                        {
                            break;
                        }
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }
    }

    /** The JDK client does not report the reason phrase, so the usual one is given. */
    static String statusText(int statusCode)
    {
        switch (statusCode)
        {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 409: return "Conflict";
            case 415: return "Unsupported Media Type";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "HTTP " + statusCode;
        }
    }
}
