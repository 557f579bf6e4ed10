package com.torneren.tdp.recognition.model;

/// One recognizer's assessment of a value.
public record ValueAssessment(RecognizerDefinition recognizer, ValueEvidence evidence) {}
