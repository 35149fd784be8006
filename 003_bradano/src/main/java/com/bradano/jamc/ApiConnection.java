/*
 * Wraps one HttpURLConnection so that a try-with-resources block disconnects it on exit, which is
 * how JamcApiClient handles every request.
 */
package com.bradano.jamc;

import java.net.HttpURLConnection;

final class ApiConnection implements AutoCloseable
{
    private HttpURLConnection connection;

    public ApiConnection(JamcApiClient jamcApiClient, HttpURLConnection connection)
    {
        this.connection = connection;
    }

    public final HttpURLConnection getConnection()
    {
        return this.connection;
    }

    @Override
    public final void close()
    {
        connection.disconnect();
    }
}
