package com.dorsalin.sb2.support;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.process.ProcessAction;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Custom pattern functionality for coating
 */
public class CoatingCodePattern {

    /**
     * Matches placeholders such as "{0}". The number inside is not read; thicknesses are taken in
     * the order the placeholders appear.
     */
    private final static Pattern DIGIT_LOOKUP = Pattern.compile("\\{(\\d+)}");

    private final static String EMPTY_CODE_FLAG = "-";

    private final String pattern;


    /**
     * Возвращает пользовательский код покрытия или распределение толщин при отсутствии кода
     *
     * @param coating покрытие
     * @return код покрытия для показа на посте
     */
    public String format(Coating coating) {
        // A null coating returns the pattern unchanged, placeholders included.
        if (pattern.isEmpty() || coating == null) {
            return this.pattern;
        } else {
            return format(coating.getThicknesses());
        }
    }


    /**
     * Возвращает пользовательский код покрытия или распределение толщин при отсутствии кода
     *
     * @param coatingThickness список толщин пластов покрытия
     * @return код покрытия для показа на посте
     */
    public String format(List<Integer> coatingThickness) {
        if (pattern.isEmpty()) {
            return pattern;
        }

        // Without a placeholder there is nothing to substitute, so the pattern is returned as is.
        if (!pattern.contains("{")) {
            return this.pattern;
        }

        // The counter is shared across replacement calls, so the n-th placeholder gets the n-th
        // thickness whatever number it holds.
        AtomicInteger index = new AtomicInteger();
        return DIGIT_LOOKUP
                .matcher(this.pattern)
                .replaceAll((MatchResult matchResult) -> {
                    int thicknessIndex = index.getAndIncrement();

                    // A placeholder with no matching thickness (null list or short list) is kept
                    // as written, and a null thickness becomes an empty string. For example,
                    // "Zn{0}.{1}" with [12] gives "Zn12.{1}".
                    return coatingThickness != null && thicknessIndex < coatingThickness.size()
                            ? Optional.ofNullable(coatingThickness.get(thicknessIndex))
                            .map(Object::toString)
                            .orElse("")
                            : matchResult.group();
                });
    }


    /**
     * Заменяет маркер покрытия на номер толщины соответствующей позиции
     */
    private record CodePart(int index, boolean dynamic, String prefix) {
        /**
         * A dynamic part becomes its prefix followed by its placeholder, e.g. prefix "Zn" at index
         * 1 gives "Zn{1}". A static part is only its prefix.
         */
        public String toPattern() {
            // Если это слой с толщиной, то добавляем правило поиска и замены

            // если это статический слой, и не настроен на дальнейшее отображение
            // то это разделитель слоев
            return (dynamic)
                    ? prefix + "{" + index + "}"
                    : prefix;
        }


        /**
         * A dash coating code means the part has no code of its own. A dynamic part keeps only its
         * placeholder, and a static part becomes empty and is filtered out.
         */
        public CodePart emptyPrefixIfDash() {
            return (EMPTY_CODE_FLAG.equals(prefix))
                    ? new CodePart(index, dynamic, "")
                    : this;
        }
    }



    public static CoatingCodePattern create(com.dorsalin.sb2.entity.process.Process process) {
        if (process == null || process.getActions() == null) {
            // An empty pattern makes format return an empty string.
            return new CoatingCodePattern("");

        } else {
            // Only actions with a position type and a coating code count. The index 0 is temporary
            // and is reassigned below.
            CodePart[] parts = process.getActions()
                    .stream()
                    .filter((ProcessAction pa) -> pa.getPositionType() != null)
                    .filter((ProcessAction pa) -> pa.getPositionType().getCoatingCode() != null)
                    .map((ProcessAction pa) -> new CodePart(0,
                            pa.isDynamicLayer(),
                            pa.getPositionType().getCoatingCode()
                    ))
                    .map(CodePart::emptyPrefixIfDash)
                    .filter((CodePart part) -> !part.prefix.isEmpty() || part.dynamic)
                    .toArray(CodePart[]::new);

            // Indices are renumbered after filtering, so static parts also use up a number. For
            // example, [Ni static, "" dynamic, Zn dynamic] gives "Ni.{1}.Zn{2}".
            String pattern = IntStream.range(0, parts.length)
                    .mapToObj(i -> new CodePart(i, parts[i].dynamic(), parts[i].prefix()))
                    .map(CodePart::toPattern)
                    .collect(Collectors.joining("."));

            return new CoatingCodePattern(pattern);
        }

    }


    public CoatingCodePattern(final String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return this.pattern;
    }


}
