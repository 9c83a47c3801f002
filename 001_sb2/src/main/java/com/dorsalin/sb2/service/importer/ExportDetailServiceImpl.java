/*
 * Writes every stored detail into a temporary CSV file. generateFile resolves the charset, field
 * delimiter and decimal separator, builds an anonymous CsvOutput over a FileWriter, and writes two
 * fixed header lines. It then streams details from the repository and hands each one to
 * appendDetail. appendDetail copies a detail into an ImportDetailRow and emits one line per
 * coating by running the COLUMNS writers in order, so that list fixes the column order of every
 * data line. The returned file is left on disk for the caller.
 */
package com.dorsalin.sb2.service.importer;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.detail.Detail;
import com.dorsalin.sb2.repository.DetailRepository;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Service;

@Service
class ExportDetailServiceImpl implements ExportDetailService {

    private static final String QUOTE = "\"";
    /**
     * The same double quote as a regex, quoted so it matches literally when doubling quotes inside
     * a value.
     */
    private static final Pattern QUOTE_SEARCH = Pattern.compile(Pattern.quote(QUOTE));

    private final DetailRepository detailRepository;

    /**
     * Chained writer for CSV lines. Each call appends to the same file and returns the output so
     * calls can be strung together, and delimiters and line ends appear only when asked for.
     */
    private interface CsvOutput {
        CsvOutput text(String text) throws IOException;

        CsvOutput number(Float number) throws IOException;

        CsvOutput fieldDelimiter() throws IOException;

        CsvOutput newLine() throws IOException;
    }

    /**
     * Writes one column's value of a row. The lambdas in COLUMNS implement it.
     */
    @FunctionalInterface
    private interface DetailWriter {
        void write(ImportDetailRow row, CsvOutput output) throws IOException;
    }

    /**
     * Data-line columns in output order, each paired with its header constant. Only the writer
     * half is used when writing, so reordering this list reorders every data line.
     */
    private static final List<Pair<String, DetailWriter>> COLUMNS = List.of(
            Pair.of(ImportDetailRow.CODE_HEADER, (d, csv) -> csv.text(d.getCode())),
            Pair.of(ImportDetailRow.NAME_HEADER, (d, csv) -> csv.text(d.getName())),
            Pair.of(ImportDetailRow.MATERIAL_HEADER, (d, csv) -> csv.text(d.getMaterial())),
            Pair.of(ImportDetailRow.LENGTH_HEADER, (d, csv) -> csv.number(d.getLength())),
            Pair.of(ImportDetailRow.WIDTH_HEADER, (d, csv) -> csv.number(d.getWidth())),
            Pair.of(ImportDetailRow.HEIGHT_HEADER, (d, csv) -> csv.number(d.getHeight())),
            Pair.of(ImportDetailRow.DIAMETER_HEADER, (d, csv) -> csv.number(d.getDiameter())),
            Pair.of(ImportDetailRow.AREA_HEADER, (d, csv) -> csv.number(d.getArea())),
            Pair.of(ImportDetailRow.PROCESS_HEADER, (d, csv) -> csv.text(d.getProcess())),
            Pair.of(ImportDetailRow.COATING_HEADER, (d, csv) -> csv.text(d.getCoating())));

    /**
     * Stream-returning Spring Data queries need an open transaction, and this annotation supplies
     * one for the whole export.
     */
    @Override
    @Transactional
    public File generateFile(final String encoding, final String fieldDelimiter, final String numberDelimiter) throws IOException {
        // A null or blank encoding falls back to UTF-8. An unknown name makes Charset.forName
        // throw before any file is created.
        Charset charset = (encoding == null || encoding.isBlank()) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        // Only null or empty falls back to a comma, so a single space is kept as the delimiter.
        String fd = (fieldDelimiter == null || fieldDelimiter.isEmpty()) ? "," : fieldDelimiter;

        DecimalFormat nf = new DecimalFormat();
        DecimalFormatSymbols dfSymbols = new DecimalFormatSymbols();
        // Only the first character is used, so ";," gives ';'. Null or empty gives '.'.
        dfSymbols.setDecimalSeparator((numberDelimiter == null || numberDelimiter.isEmpty()) ? '.' : numberDelimiter.charAt(0));
        // With grouping off, large values carry no thousands separator, so 1234.5 is written as
        // 1234.5.
        nf.setGroupingUsed(false);
        nf.setDecimalFormatSymbols(dfSymbols);

        // Created in the default temp directory. This method never deletes it, so the caller owns
        // its cleanup.
        File csvFile = File.createTempFile("details-", ".csv");
        try (FileWriter csvWriter = new FileWriter(csvFile, charset)) {

            CsvOutput csv = new CsvOutput() {

                @Override
                public CsvOutput text(String text) throws IOException {
                    // Null and empty values write nothing, which leaves an empty field between
                    // delimiters.
                    if (text == null || text.isEmpty()) {
                        return this;
                    }
                    // Quoting applies only when the value holds the field delimiter or a double
                    // quote. Inner quotes are doubled first, so a"b becomes "a""b".
                    if (text.contains(fd) || text.contains(QUOTE)) {
                        text = QUOTE_SEARCH.matcher(text).replaceAll(QUOTE + QUOTE);
                        text = QUOTE + text + QUOTE;
                    }
                    csvWriter.write(text);
                    return this;
                }

                @Override
                public CsvOutput number(Float number) throws IOException {
                    if (number == null) {
                        return this;
                    }
                    // Numbers pass through text, so a decimal separator equal to the field
                    // delimiter triggers quoting. For example, 12.5 with separator ',' and
                    // delimiter ',' is written as "12,5".
                    return text(nf.format(number));
                }

                @Override
                public CsvOutput fieldDelimiter() throws IOException {
                    csvWriter.write(fd);
                    return this;
                }

                @Override
                public CsvOutput newLine() throws IOException {
                    csvWriter.write('\n');
                    return this;
                }
            };

            // First header line: ten labels, each followed by a delimiter, with three empty ones
            // after the size group label. The area label contains a comma, so with the default
            // delimiter it is written quoted.
            csv.text("Обозначение ДСЕ").fieldDelimiter()
                    .text("Наименование ДСЕ").fieldDelimiter()
                    .text("Марка материала").fieldDelimiter()
                    .text("Габаритные размеры детали, мм").fieldDelimiter()
                    .text("").fieldDelimiter()
                    .text("").fieldDelimiter()
                    .text("").fieldDelimiter()
                    .text("Площадь покрываемой детали,м2").fieldDelimiter()
                    .text("№ ТП").fieldDelimiter()
                    .text("Покрытие по чертежу").fieldDelimiter()
                    .newLine();

            // Second header line puts the four size sub-labels under the first line's group and
            // leaves the first three columns empty.
            csv.text("").fieldDelimiter()
                    .text("").fieldDelimiter()
                    .text("").fieldDelimiter()
                    .text("длина").fieldDelimiter()
                    .text("ширина").fieldDelimiter()
                    .text("высота").fieldDelimiter()
                    .text("Диаметр").fieldDelimiter()
                    .newLine();

            // The stream holds database resources, so try-with-resources closes it. Details are
            // written one at a time rather than loaded into a list.
            try (Stream<Detail> stream = detailRepository.streamAllBy()) {
                for (Iterator<Detail> iterator = stream.iterator(); iterator.hasNext(); ) {
                    Detail d = iterator.next();
                    appendDetail(d, csv);
                }
            }
            csvWriter.flush();
        }
        return csvFile;
    }

    /**
     * Writes one line per coating of the detail and repeats the detail's own columns on each line.
     * A detail with no coatings still gets one line with an empty process and coating. Line order
     * follows the set's iteration order.
     */
    private void appendDetail(Detail d, CsvOutput out) throws IOException {
        ArrayList<Pair<String, String>> processCoatings = new ArrayList<>();
        Set<Coating> coatings = d.getCoatings();
        if (coatings == null || coatings.isEmpty()) {
            processCoatings.add(Pair.of("", ""));
        } else {
            coatings.forEach(c -> {
                // A coating without a process yields an empty process code.
                String processCode = Optional.ofNullable(c.getProcess())
                        .map(com.dorsalin.sb2.entity.process.Process::getCode)
                        .orElse("");
                String coatingCode = c.getCode();
                processCoatings.add(Pair.of(processCode, coatingCode));
            });
        }

        // The shared fields are set once, and only process and coating change between lines.
        ImportDetailRow row = new ImportDetailRow();
        row.setCode(d.getCode());
        row.setName(d.getName());
        row.setMaterial(d.getMaterial());
        row.setLength(d.getLength());
        row.setWidth(d.getWidth());
        row.setHeight(d.getHeight());
        row.setDiameter(d.getDiameter());
        row.setArea(d.getArea());

        for (Pair<String, String> pc : processCoatings) {
            row.setProcess(pc.getFirst());
            row.setCoating(pc.getSecond());
            // The delimiter goes before every column but the first, so data lines, unlike the
            // header lines, end without a delimiter.
            for (int i = 0; i < COLUMNS.size(); i++) {
                if (i > 0) {
                    out.fieldDelimiter();
                }
                Pair<String, DetailWriter> c = COLUMNS.get(i);
                c.getSecond().write(row, out);
            }
            out.newLine();
        }
    }

    /**
     * Constructor injection of the repository used for streaming details.
     */
    @Inject
    public ExportDetailServiceImpl(final DetailRepository detailRepository) {
        super();
        this.detailRepository = detailRepository;
    }

}
