/*
 * Resolves a BusinessLogicException to user text by looking up "BusinessLogicException." plus its
 * code, with the exception's arguments and the given locale.
 */
package com.dorsalin.sb2.support;

import com.dorsalin.sb2.error.BusinessLogicException;

import java.util.Locale;

import org.springframework.context.MessageSource;

public class BusinessLogicExceptionTool {


    public static String format(BusinessLogicException ex, MessageSource messageSource, Locale locale) {

        String messageCode = "BusinessLogicException." + ex.getCode();

        String messageText = messageSource.getMessage(messageCode, ex.getArgs(), null, locale);

        // A null result or the code echoed back both mean no message is defined, so the
        // exception's own message is used instead.
        return messageText != null && !messageText.equals(messageCode)
                ? messageText
                : ex.getMessage();

    }


}
