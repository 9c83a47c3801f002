/*
 * Builds a map from each container type to a display name once, at construction, and answers name
 * and first-letter lookups from it. Cylinder and suspension names come from system properties
 * first. Any type still without a name falls back to the message key "container.type." plus the
 * enum name, and types with no name at all stay out of the map. The separate "container.type.null"
 * message is returned for null types and for any type missing from the map.
 */
package com.dorsalin.sb2.support;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.SystemPropertiesService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.springframework.context.MessageSource;

@Getter
@ToString
@EqualsAndHashCode
public class ContainerTypeNamer {

    /**
     * Хранилище названий типов контейнеров, полученных из системных настроек или сообщений.
     * Представлены не все типы
     */
    private final Map<Container.Type, String> names = new HashMap<>();

    /**
     * Значение, которое выдается для всех неизвестных типов контейнеров в том числе и для null.
     */
    private final String defaultName;




    public ContainerTypeNamer(SystemPropertiesService.Properties systemProperties, MessageSource messageSource) {
        // Uses FormatTool.UI as the locale.
        this(systemProperties, messageSource, FormatTool.UI);
    }


    public ContainerTypeNamer(SystemPropertiesService.Properties systemProperties,
                              MessageSource messageSource,
                              Locale locale) {

        Arrays.stream(Container.Type.values()).forEach((Container.Type type) -> {
            String name = switch (type) {
                case CYLINDER -> systemProperties.getCylinderTypeTitle();
                case SUSPENSION -> systemProperties.getSuspensionTypeTitle();
                default -> null;
            };

            if (name == null) {
                // Also reached for cylinder and suspension when their property is null; with a
                // null default a missing key can yield null, and the check below skips such types.
                name = messageSource.getMessage("container.type." + type.name(), null, null, locale);
            }

            if (name != null) {
                names.put(type, name);
            }

        });

        defaultName = messageSource.getMessage("container.type.null", null, null, locale);
    }


    public String name(Container.Type type) {
        if (type == null) {
            return defaultName;
        }

        return names.getOrDefault(type, defaultName);
    }


    public char firstChar(Container.Type type) {
        String name = name(type);

        // An empty or null name gives '?', for example an unmapped type when defaultName itself is
        // null.
        return (name != null && !name.isEmpty())
                ? name.charAt(0)
                : '?';
    }
}
