package com.torneren.tdp.recognition.model;

/** Diagnostic that one recognizer check was not run. */
public record InspectionSkip(String recognizer, String version, String evidenceType, String reason,
    boolean wholeValue) {}
