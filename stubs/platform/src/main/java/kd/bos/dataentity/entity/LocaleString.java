// Stand-in for the hosting platform's class kd.bos.dataentity.entity.LocaleString,
// written for this project (not the platform's code).
package kd.bos.dataentity.entity;

/**
 * A text in the current language. Only one language exists here.
 */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
