// Stand-in for the host HTTP client's name/value pair.
package itom.framework.http.attr;

public class NVPair {
    private final String name, value;

    public NVPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
