/*
 * Declares read accessors for four strings, a label setter, and a text-acceptance test.
 */
package app.model;

public interface TextRenderer {
    String getLabel();

    String getValue();
    String getKey();
    String getHint();

    void setLabel(String text);

    boolean accepts(String text);
}
