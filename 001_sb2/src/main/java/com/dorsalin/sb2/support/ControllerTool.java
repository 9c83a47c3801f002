/*
 * Helpers for Spring MVC controllers: they build redirect view names, run a form action only when
 * binding found no errors, choose the success or fallback view, and copy incoming flash attributes
 * into the model. In consumeForm the FormAction result is passed on to the CompleteView, which
 * chooses the view. The void variants are adapted onto that same path, so both overloads share one
 * error policy.
 */
package com.dorsalin.sb2.support;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.support.RequestContextUtils;

public class ControllerTool {

    public static final String FLASH_SUCCESS_ATTRIBUTE = "flashSuccess";




    public static String redirectTo(String url) {
        return "redirect:" + url;
    }


    public static <R, V> V consumeForm(Errors errors,
                                       FormAction<R> action,
                                       CompleteView<R, V> successView,
                                       Supplier<V> fallbackView
    ) {
        try {
            // The action never runs on a form whose binding or validation already failed.
            if (!errors.hasErrors()) {
                R result = action.execute();
                return successView.get(result);
            }
        } catch (FormValidationException ignored) {
        }

        // Reached both when errors were already present and when the action threw
        // FormValidationException; any other exception propagates to the caller.
        return fallbackView.get();
    }


    public static String consumeForm(Errors errors,
                                     FormVoid action,
                                     CompleteVoid successView,
                                     Supplier<String> fallbackView
    ) {
        return consumeForm(errors,
                () -> {
                    // The void action is adapted to return null, which the success wrapper below
                    // ignores.
                    action.execute();
                    return null;
                },
                any -> successView.get(),
                fallbackView
        );
    }


    /**
     * Это общая защита. Исключения действий в форме обрабатываются стратегией обязательного результата
     */
    @FunctionalInterface
    public interface FormAction<R> {
        R execute() throws FormValidationException;
    }


    /**
     * Это общая защита. Исключения действий в форме обрабатываются стратегией обязательного результата
     */
    @FunctionalInterface
    public interface FormVoid {
        void execute() throws FormValidationException;
    }



    @FunctionalInterface
    public interface CompleteView<R, V> {
        V get(R value);
    }


    @FunctionalInterface
    public interface CompleteVoid {
        String get();
    }


    public static void addAllFlashAttributes(HttpServletRequest request, Model model) {
        Map<String, ?> inputFlashMap = RequestContextUtils.getInputFlashMap(request);

        // A missing or empty incoming flash map leaves the model untouched.
        if (inputFlashMap == null || inputFlashMap.isEmpty()) {
            return;
        }

        model.addAllAttributes(inputFlashMap);
    }

}
