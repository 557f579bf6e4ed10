package com.torneren.tdp.data.generation;

/** A value made by a configured generator. */
public interface Generated {
  /** The text written in place of the source value. */
  String value();
}
