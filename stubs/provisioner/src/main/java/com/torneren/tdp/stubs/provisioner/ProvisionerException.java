package com.torneren.tdp.stubs.provisioner;

import org.springframework.http.HttpStatus;

/** A refusal with its HTTP status and a reason code; answered as {@code {code, message}}. */
class ProvisionerException extends RuntimeException {

  private final HttpStatus status;
  private final String code;

  ProvisionerException(HttpStatus status, String code, String message) {
    super(message);
    this.status = status;
    this.code = code;
  }

  HttpStatus status() {
    return status;
  }

  String code() {
    return code;
  }
}
