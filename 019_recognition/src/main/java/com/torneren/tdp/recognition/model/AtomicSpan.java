package com.torneren.tdp.recognition.model;

import com.torneren.tdp.data.types.DataType;

/** Type evidence found for one span of a value. */
public record AtomicSpan(TextSpan span, DataType type, ValueEvidence evidence) {}
