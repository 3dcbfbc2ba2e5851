// Stand-in for the host HTTP client builder: timeout, proxy use and host name checking of one client.
package itom.framework.http;

public class ITOMHttpClientBuilder {
    int timeout = 60000;
    boolean noProxy, ignoreHostName;

    public static ITOMHttpClientBuilder create() {
        return new ITOMHttpClientBuilder();
    }

    public ITOMHttpClientBuilder setTimeout(int millis) {
        timeout = millis;
        return this;
    }

    public ITOMHttpClientBuilder disableProxy() {
        noProxy = true;
        return this;
    }

    public ITOMHttpClientBuilder registerClient(String clientName) {
        return this;
    }

    public ITOMHttpClientBuilder ignoreHostNameVerification() {
        ignoreHostName = true;
        return this;
    }

    public ITOMHttpClient build() {
        return new ITOMHttpClient(this);
    }
}
