/*
 * Parses a colon-separated suite string into a hash type, a digit count and option settings, and
 * caches each successfully parsed instance under its exact input string. getSuiteInfo is the only
 * way in: it checks the static cache, and on a miss it builds a fresh instance and runs
 * parseSuite. parseSuite handles the hash part through parseHash before the option part through
 * parseOptions, so options that depend on hashType see its final value. Fields keep their defaults
 * unless an option sets them. A failed parse discards the partly filled instance and returns null,
 * and callers only read results through getters.
 */
package com.pridarix.token.sdk.suite;

import com.pridarix.token.sdk.util.ErrorLog;

import java.util.concurrent.ConcurrentHashMap;

public class SuiteInfo {
    /**
     * Holds the suite exactly as passed in, so getSuite keeps the caller's letter case even though
     * parsing works on a lowercased copy.
     */
    private String suite = "";
    /**
     * After a successful parse this is 0, 1, 2 or 66, set by the hash names sha1, sha256, sha512
     * and sm3 in that order.
     */
    private int hashType = 0;
    /**
     * Callers never see this default: every cached instance has passed parseHash, which always
     * sets digits.
     */
    private int digits = 6;
    /**
     * Stays 60 when no t option is given; timeStepSet tells callers whether the value came from
     * the suite.
     */
    private int timeStepSeconds = 60;
    private boolean counterSet = false;
    private boolean questionSet = false;
    private boolean timeStepSet = false;

    /**
     * Each length below stays 0 unless its option appears: c sets counterLength, q sets
     * questionLength, p sets pinHashLength, s sets sessionInfoLength and t sets
     * timeStepFieldLength.
     */
    private int counterLength = 0;
    private int questionLength = 0;
    private int pinHashLength = 0;
    private int sessionInfoLength = 0;
    private int timeStepFieldLength = 0;
    /**
     * Set to 0, 1 or 2 by a q option's a, n or h. It is also 0 when no q option is present, so
     * isQuestionSet is needed to tell these cases apart.
     */
    private int mode = 0;
    private int questionOptionLength = 0;

    private SuiteInfo() {
    }

    public static SuiteInfo getSuiteInfo(String suite) {
        if (suite == null || "".equals(suite)) {
            ErrorLog.log("empty suite in getSuiteInfo");
            return null;
        }
        // The cache key is the suite as given, so "HOTP-SHA1-6:C" and "hotp-sha1-6:c" are parsed
        // separately and stored under two keys.
        SuiteInfo suiteInfo = suiteCache.get(suite);
        if (suiteInfo == null) {
            suiteInfo = new SuiteInfo();
            // A NumberFormatException or StringIndexOutOfBoundsException from the parsers passes
            // straight out of this call, with nothing cached or logged.
            if (suiteInfo.parseSuite(suite)) {
                suiteCache.put(suite, suiteInfo);
            } else {
                ErrorLog.log(new StringBuffer().append("error suite format, suite=").append(suite).toString());
                suiteInfo = null;
            }
        }
        return suiteInfo;
    }

    private boolean parseSuite(String suite) {
        if (suite == null || "".equals(suite)) {
            return false;
        }
        this.suite = suite;
        String lowerSuite = suite.toLowerCase();
        String[] parts = lowerSuite.split(":");
        int n = 0;
        // A suite has either two or three colon-separated parts; the leading part of a three-part suite is skipped
        if (parts.length == 2) {
            n = 0;
        } else {
            // split drops trailing empty strings, so a suite with only a hash part, such as
            // "hotp-sha1-6" or "hotp-sha1-6:", yields one part and fails here.
            if (parts.length == 3) {
                n = 1;
            } else {
                return false;
            }
        }
        // For "ocra-1:hotp-sha1-6:qn08" n becomes 1, so "hotp-sha1-6" goes to parseHash and "qn08"
        // goes to parseOptions; with two parts, parts[0] and parts[1] are used.
        if (parseHash(parts[n++])) {
            return parseOptions(parts[n]);
        }
        return false;
    }

    /**
     * Expects a dash-separated part with the hash name second and an integer third, e.g.
     * "hotp-sha256-8" gives hashType 1 and digits 8; a non-numeric third field throws
     * NumberFormatException.
     */
    private boolean parseHash(String hashStr) {
        if (hashStr == null || "".equals(hashStr)) {
            return false;
        }
        String[] parts = hashStr.split("-");
        // Only parts[1] and parts[2] are read. The first field and any field after the third are
        // not checked, so "x-sha1-6-y" gives hashType 0 and digits 6.
        if (parts.length >= 3) {
            if (parts[1].toLowerCase().equals("sha1")) {
                hashType = 0;
            } else {
                if (parts[1].toLowerCase().equals("sha256")) {
                    hashType = 1;
                } else {
                    if (parts[1].toLowerCase().equals("sha512")) {
                        hashType = 2;
                    } else {
                        if (parts[1].toLowerCase().equals("sm3")) {
                            hashType = 66;
                        } else {
                            return false;
                        }
                    }
                }
            }
            digits = Integer.parseInt(parts[2]);
            return true;
        }
        return false;
    }

    private boolean parseOptions(String optionsStr) {
        if (optionsStr == null || "".equals(optionsStr)) {
            return false;
        }
        String[] parts = optionsStr.split("-");
        boolean allParsed = true;
        // && short-circuits, so once an option is rejected the rest are not parsed at all. A
        // doubled dash, as in "c--t30s", gives an empty piece that parseOption rejects. A repeated
        // option overwrites the earlier one, so "t30s-t1m" ends at 60 seconds.
        for (int n = 0; n < parts.length; n++) {
            allParsed = allParsed && parseOption(parts[n]);
        }
        return allParsed;
    }

    private boolean parseOption(String optionStr) {
        if (optionStr == null || "".equals(optionStr)) {
            return false;
        }
        // Only the first character picks the handler, and the rest is passed on without it. c
        // ignores its remaining text, so "c" and "c8" both enable the counter.
        switch (optionStr.toLowerCase().charAt(0)) {
            case 's':
                return parseSessionInfo(optionStr.substring(1));
            case 't':
                return parseTimeStep(optionStr.substring(1));
            case 'c':
                return enableCounter();
            case 'q':
                return parseMode(optionStr.substring(1));
            case 'p':
                return parsePinHash(optionStr.substring(1));
            default:
                return false;
        }
    }

    /**
     * First character picks the mode, the rest is the length, e.g. "n08" gives mode 1 and
     * questionOptionLength 8; an empty string throws StringIndexOutOfBoundsException.
     */
    private boolean parseMode(String modeStr) {
        if (modeStr == null) {
            return false;
        }
        switch (modeStr.toLowerCase().charAt(0)) {
            case 'a':
                mode = 0;
                break;
            case 'n':
                mode = 1;
                break;
            case 'h':
                mode = 2;
                break;
            default:
                return false;
        }
        questionOptionLength = Integer.parseInt(modeStr.substring(1));
        // Only hashType 66 takes its question length from the given length; every other hash is fixed
        // at 128.
        if (hashType != 66) {
            // With questionOptionLength 8, questionLength becomes 128 under sha1, sha256 or
            // sha512, and 8 under sm3.
            questionLength = 128;
        } else {
            questionLength = questionOptionLength;
        }
        questionSet = true;
        return true;
    }

    /**
     * Receives the option text after the leading 'p', e.g. "sha1" for "PSHA1".
     */
    private boolean parsePinHash(String pinHashStr) {
        if (pinHashStr == null) {
            return false;
        }
        // Only these exact names are accepted, and 20, 32 and 64 are the SHA-1, SHA-256 and
        // SHA-512 digest sizes in bytes. A bare "p" passes an empty string and returns false.
        if (pinHashStr.toLowerCase().equals("sha1")) {
            pinHashLength = 20;
        } else {
            if (pinHashStr.toLowerCase().equals("sha256")) {
                pinHashLength = 32;
            } else {
                if (pinHashStr.toLowerCase().equals("sha512")) {
                    pinHashLength = 64;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Receives the text after the leading 's', e.g. "064" for "S064".
     */
    private boolean parseSessionInfo(String sessionInfoStr) {
        if (sessionInfoStr == null) {
            return false;
        }
        // Only these four exact texts are accepted, so "s64" returns false while "s064" gives 64.
        if (sessionInfoStr.toLowerCase().equals("064")) {
            sessionInfoLength = 64;
        } else {
            if (sessionInfoStr.toLowerCase().equals("128")) {
                sessionInfoLength = 128;
            } else {
                if (sessionInfoStr.toLowerCase().equals("256")) {
                    sessionInfoLength = 256;
                } else {
                    if (sessionInfoStr.toLowerCase().equals("512")) {
                        sessionInfoLength = 512;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean parseTimeStep(String timeStepStr) {
        if (timeStepStr == null) {
            return false;
        }
        timeStepFieldLength = 8;
        // Seconds are computed before the unit is checked, so an unknown unit returns false with
        // timeStepSeconds already overwritten.
        timeStepSeconds = Integer.parseInt(timeStepStr.substring(0, (timeStepStr.length() - 1)));
        // The last character is the unit: "30s" gives 30, "5m" gives 300 and "2h" gives 7200.
        // "t30" has no unit, so it parses "3" and then returns false on '0'. A bare "t" makes the
        // substring above throw StringIndexOutOfBoundsException.
        switch (timeStepStr.toLowerCase().charAt((timeStepStr.length() - 1))) {
            case 's':
                break;
            case 'm':
                timeStepSeconds *= 60;
                break;
            case 'h':
                timeStepSeconds *= 3600;
                break;
            default:
                return false;
        }
        timeStepSet = true;
        return true;
    }

    /**
     * Counter width depends on hashType, so a 'c' option must follow the hash part, which
     * parseSuite always parses first.
     */
    private boolean enableCounter() {
        if (hashType == 66) {
            counterLength = 4;
        } else {
            counterLength = 8;
        }
        counterSet = true;
        return true;
    }

    public String getSuite() {
        return suite;
    }

    public int getHashType() {
        return hashType;
    }

    public int getDigits() {
        return digits;
    }

    public int getTimeStepSeconds() {
        // A zero time step, e.g. from "0s", is reported as 60.
        return (timeStepSeconds == 0) ? 60 : timeStepSeconds;
    }

    public boolean isCounterSet() {
        return counterSet;
    }

    public boolean isQuestionSet() {
        return questionSet;
    }

    public boolean isTimeStepSet() {
        return timeStepSet;
    }

    public int getMode() {
        return mode;
    }

    public int getCounterLength() {
        return counterLength;
    }

    public int getQuestionLength() {
        return questionLength;
    }

    public int getPinHashLength() {
        return pinHashLength;
    }

    public int getSessionInfoLength() {
        return sessionInfoLength;
    }

    public int getTimeStepFieldLength() {
        return timeStepFieldLength;
    }

    /**
     * Shared across threads through getSuiteInfo. Entries are only ever added, one per distinct
     * valid suite string.
     */
    private static ConcurrentHashMap<String, SuiteInfo> suiteCache = new ConcurrentHashMap<>();
}
