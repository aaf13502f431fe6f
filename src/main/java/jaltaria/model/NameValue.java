package jaltaria.model;

/**
 * Both strings are set only in the constructor, and neither is checked for null.
 */
public class NameValue {

    private String name;
    private String value;

    public NameValue(String name, String value) {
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
