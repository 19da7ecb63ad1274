package de.evmevik.survey;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address: local part, "@", and a domain of at least two labels,
 * e.g. "name.surname@example.org".
 */
class EmailValidator {

    /**
     * The top-level label needs at least two letters. A domain label may hold hyphens but may not
     * start or end with one.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    private final String address;

    EmailValidator(String address) {
        this.address = address;
    }

    boolean isValid() {
        // A null address is invalid rather than an exception. matches() requires the whole text to
        // fit the pattern.
        return address != null && ADDRESS.matcher(address).matches();
    }
}
