/*
 * Re-exports TargetProfiles.CODES as this vocabulary package's list of language codes.
 */
package com.torneren.tdp.recognition.vocabulary;

import com.torneren.tdp.data.TargetProfiles;

import java.util.List;

public final class TargetLanguages {
    private TargetLanguages() {}
    public static final List<String> CODES = TargetProfiles.CODES;
}
