/*
 * Base of the JSON replies, holding only a status string fixed at construction. The value factory
 * sets "ok" and both fail overloads set "error", returning the subtype that carries a value, a
 * message or validation errors respectively.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithErrors;
import com.dorsalin.sb2.controllers.dto.AjaxResponseWithMessage;
import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;

import java.util.Locale;

import lombok.Getter;
import lombok.ToString;

import org.springframework.context.MessageSource;
import org.springframework.validation.Errors;

@ToString
public abstract class AjaxResponse {

  public static <T> AjaxResponseWithValue<T> value(T value) {
    return new AjaxResponseWithValue<>("ok", value);
  }

  public static AjaxResponseWithMessage fail(
      String message) {
    return new AjaxResponseWithMessage("error", message);
  }

  public static AjaxResponseWithErrors fail(
      Errors errors, MessageSource messageSource, Locale locale
  ) {
    return new AjaxResponseWithErrors("error", errors, messageSource, locale);
  }

  @Getter
  private final String status;

  /**
   * Protected so only subclasses, such as those the factories above build, set the status.
   */
  protected AjaxResponse(final String status) {
    this.status = status;
  }
}
