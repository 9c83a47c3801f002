/*
 * Renders the login page and hands out the CSRF token. loginPage looks for the last authentication
 * failure, first on the request and then in an existing session, turns it into a localized message
 * and puts it in the model as loginError, which stays null when there was no failure.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.controllers.dto.AjaxResponseWithValue;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контроллер, обслуживающий аутентификацию пользователей.
 */
@Controller
@AllArgsConstructor(onConstructor = @__(@Inject))
@Slf4j
public class AuthenticationController {

  private final MessageSource messageSource;

  /**
   * The request attribute wins; the session is read only when the request has none, and
   * getSession(false) avoids creating a session just for this check.
   */
  private Throwable getLoginError(HttpServletRequest request) {
    Throwable requestError = (Throwable)
        request.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);

    if (requestError != null) {
      return requestError;
    }

    HttpSession session = request.getSession(false);
    if (session != null) {
      // Shown once: a later visit of the login page starts without it.
      Throwable sessionError = (Throwable) session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
      session.removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
      return sessionError;
    }

    return null;
  }

  /**
   * Spring Security supplies the current token as the argument; it is returned wrapped with status
   * "ok".
   */
  @GetMapping("/csrf")
  @ResponseBody
  public AjaxResponseWithValue<CsrfToken> csrf(CsrfToken token){
    return AjaxResponse.value(token);
  }

  @GetMapping("/login")
  public String loginPage(
      Locale locale,
      HttpServletRequest request,
      Model model) {
    model.addAttribute("loginError", getLoginErrorMessage(locale, getLoginError(request)));
    return "login";
  }

  private String getLoginErrorMessage(Locale locale, Throwable error) {
    if (error == null){
      return null;
    }
    // Logs only the exception class and message, not the stack trace.
    log.error("authentication error: [{}] {}", error.getClass().getName(), error.getMessage());
    // BadCredentialsException gets its own message key; every other failure shares the generic
    // one.
    if (error instanceof BadCredentialsException){
      return messageSource.getMessage("login.error.BadCredentials", null, locale);
    }
    return messageSource.getMessage("login.error.generic", null, locale);
  }
}
