package com.me.opmanager.itomee.apifw;

/**
 * Represents all possible API request flow types supported by the system.
 * Each enum constant corresponds to a specific processing strategy used by the handler.
 */
public enum ITOMEEApiRequestFlow {
	
    /**
     * Direct single-probe request.
     * Flag: 1000
     */
    DIRECT_SINGLE("1000"),

    /**
     * Multi-probe request without response persistence.
     * Flag: 0100
     */
    MULTI_NO_PERSIST("0100"),

    /**
     * Multi-probe request with response persistence.
     * Flag: 0010
     */
    MULTI_WITH_PERSIST("0010"),

    /**
     * Central-level processing, then per-probe execution with persistence.
     * Flag: 0001
     */
    CENTRAL_THEN_PROBE_WITH_PERSIST("0001");

    /**
     * Codes are four-character one-hot flags, with one position per flow, for example "0100" for
     * MULTI_NO_PERSIST.
     */
    private final String code;

    /**
     * Enum constructor.
     * 
     * @param code - the string binary flag code associated with the flow
     */
    ITOMEEApiRequestFlow(String code) {
        this.code = code;
    }

    /**
     * Gets the raw binary flag string code.
     * 
     * @return The flag string like "1000", "0100", etc.
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns the enum constant for the given flag string code.
     *
     * @param code The flag string like "1000"
     * @return The corresponding {@link ITOMEEApiRequestFlow}
     * @throws IllegalArgumentException if no matching flow is found
     */
    public static ITOMEEApiRequestFlow fromCode(String code) {
        // The match is exact and case-sensitive. A null or unknown code, for example "100", throws
        // IllegalArgumentException.
        for (ITOMEEApiRequestFlow flow : values()) {
            if (flow.code.equals(code)) {
                return flow;
            }
        }
        throw new IllegalArgumentException("Invalid eeRequestFlow code: " + code);
    }
}
