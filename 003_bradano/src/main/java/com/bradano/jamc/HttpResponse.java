package com.bradano.jamc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The status and text body of one JAMC API reply.
 */
public final class HttpResponse
{
    public int responseCode;
    public String responseMessage;
    /** The reply text, or null when the reply has no body. */
    public String body;

    /**
     * Reads the status and the body (or the error body) of the connection.
     */
    public static HttpResponse fromConnection(HttpURLConnection http) throws IOException
    {
        HttpResponse response = new HttpResponse();
        response.responseCode = http.getResponseCode();
        response.responseMessage = http.getResponseMessage();
        InputStream in = response.isSuccess() ? http.getInputStream() : http.getErrorStream();
        if (in != null)
        {
            try (InputStream is = in)
            {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = is.read(chunk)) > 0)
                {
                    buff.write(chunk, 0, n);
                }
                if (buff.size() > 0)
                {
                    response.body = new String(buff.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }
        return response;
    }

    public boolean isSuccess()
    {
        return responseCode >= 200 && responseCode < 300;
    }

    @Override
    public String toString()
    {
        return "HttpResponse{responseCode=" + responseCode + ", responseMessage=" + responseMessage + ", body=" + body + '}';
    }
}
