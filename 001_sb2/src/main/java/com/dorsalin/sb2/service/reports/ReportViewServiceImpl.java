/*
 * Turns stored container report records into view DTOs. listPage pages list items filtered by an
 * optional creation-date range, loadReport builds one ContainerReportView, and createArchive
 * renders every matching report to HTML inside a zip file. Both range methods build their bounds
 * the same way, with the till day included. createReportView is the mapping shared by loadReport
 * and createArchive; it combines system line properties with the report's container, programs,
 * owner, details and steps.
 */
package com.dorsalin.sb2.service.reports;

import com.dorsalin.sb2.entity.report.ContainerReport;
import com.dorsalin.sb2.entity.report.ContainerReportData;
import com.dorsalin.sb2.entity.report.ProgramReport;
import com.dorsalin.sb2.repository.ContainerReportRepository;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.support.FormatTool;
import com.dorsalin.sb2.support.LangTool;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
class ReportViewServiceImpl implements ReportViewService {
    private final ContainerReportRepository containerReportRepository;
    private final SystemPropertiesService systemPropertiesService;
    private final ReportRenderer reportRenderer;

    /**
     * List of container reports with pars and details
     */
    @Transactional
    @Override
    public Page<ContainerReportListItem> listPage(LocalDate fromDate, LocalDate tillDate, Locale locale, Pageable pageRequest) {
        // The start bound is the from day at midnight and the end bound is midnight of the day
        // after the till day, so a till day D covers all of D; either bound may be absent.
        var periodStart = Optional.ofNullable(fromDate).map(d -> FormatTool.systemDate(fromDate.atStartOfDay()));
        var periodAfter = Optional.ofNullable(tillDate).map(d -> FormatTool.systemDate(tillDate.plusDays(1).atStartOfDay()));

        Page<ContainerReportData> dbPage;
        // One repository query per combination of present bounds, each ordered newest id first;
        // with neither bound, every report is paged.
        if (periodStart.isPresent() && periodAfter.isPresent()) {
            dbPage = containerReportRepository.findAllByCreateDateBetweenOrderByIdDesc(periodStart.get(), periodAfter.get(), pageRequest);
        } else if (periodStart.isPresent()) {
            dbPage = containerReportRepository.findAllByCreateDateIsAfterOrderByIdDesc(periodStart.get(), pageRequest);
        } else if (periodAfter.isPresent()) {
            dbPage = containerReportRepository.findAllByCreateDateIsBeforeOrderByIdDesc(periodAfter.get(), pageRequest);
        } else {
            dbPage = containerReportRepository.findAllByOrderByIdDesc(pageRequest);
        }

        return dbPage.map(t -> new ContainerReportListItem(t, locale));
    }

    /**
     * Load and convert single container report
     */
    @Transactional
    @Override
    public ContainerReportView loadReport(int id) {
        // A missing row and a row whose report cannot be read both end in NoSuchElementException,
        // so callers handle a single exception type.
        var entity = containerReportRepository.findById(id).orElseThrow();
        var report = entity.getReportQuietly();
        if (report.isEmpty()) {
            throw new NoSuchElementException();
        }
        // The record's create date, not the report's own, drives the container date and time
        // fields.
        return createReportView(entity.getCreateDate(), report.get());
    }

    private ContainerReportView createReportView(Date reportDate, ContainerReport report) {
        var properties = systemPropertiesService.getProperties();
        var container = report.getContainer();

        // The document number joins the line number, the report's creation day as YMD and the
        // report id with slashes.
        var view = new ContainerReportView(
                properties.getLineTitle(),
                properties.getLineNumber(),
                "%s/%s/%s".formatted(
                        properties.getLineNumber(),
                        FormatTool.dateYMD(report.getCreateDate()),
                        report.getId()));

        view.setContainerType(container.getType());
        view.setContainerState(container.getState());
        // Only the last two decimal digits of the container id are shown, e.g. 1234 gives 34.
        view.setContainerNumber(container.getId() % 100);
        view.setContainerDate(FormatTool.dateDMY(reportDate));
        view.setContainerTime(FormatTool.timeHMS(reportDate));

        // A null program list counts as empty. The estimate is the sum of the non-null program
        // estimates in milliseconds, e.g. 60000 + 30000 gives 90 seconds in HMS form; a zero total
        // leaves the estimate null.
        var containerPrograms = Optional.ofNullable(report.getPrograms()).orElseGet(Collections::emptyList);
        var containerEstimate = containerPrograms.stream()
                .map(ProgramReport::getEstimateDuration).filter(Objects::nonNull)
                .reduce(0, Integer::sum);
        view.setDurationEstimate(containerEstimate > 0 ? FormatTool.durationHMS(Duration.ofMillis(containerEstimate)) : null);
        // The real duration spans from the container's send date to its finish date, computed
        // through safeDuration.
        view.setDurationReal(FormatTool.durationHMS(FormatTool.safeDuration(container.getSendDate(), container.getFinishDate())));

        // The first program with a process code supplies the process and coating titles and a
        // fixed launch type label; with no such program these fields stay unset.
        containerPrograms.stream().filter(p -> p.getProcessCode() != null).findFirst().ifPresent(p -> {
            view.setProcessTitle(p.getProcessCode() + " " + p.getProcessName());
            view.setCoatingTitle(p.getCoatingCode());
            view.setLaunchType("Автомат");
        });

        if (report.getOwner() != null) {
            view.setOwnerName(report.getOwner().getFullName());
            view.setOwnerPersNumber(report.getOwner().getPersNumber());
            view.setOwnerPosition(report.getOwner().getPosition());
        }

        // Details and steps are appended through toCollection with the view's getter as the
        // supplier, so each getter must return the view's own mutable list.
        report.getDetails().stream()
                .map(ContainerReportView.DetailInfo::by)
                .collect(Collectors.toCollection(view::getDetails));
        // Total weight is the sum of weight times amount over all details, with a missing weight
        // counted as zero, e.g. 2.5 × 4 + 1.0 × 3 = 13.0.
        view.setTotalWeight(view.getDetails().stream()
                .map(d -> LangTool.coalesceZero(d.getWeight()) * d.getAmount())
                .reduce(0.0f, Float::sum));
        view.setDetailArea(LangTool.coalesceZero(container.getDetailsArea()));
        view.setContainerArea(LangTool.coalesceZero(container.getSelfArea()));

        report.getSteps().stream()
                .map(ContainerReportView.StepInfo::by)
                .collect(Collectors.toCollection(view::getSteps));

        return view;
    }

    /**
     * Create zip archive with html reports
     */
    @Transactional
    @Override
    public File createArchive(LocalDate fromDate, LocalDate tillDate) throws Exception {
        // Same bound rules as in listPage.
        var periodStart = Optional.ofNullable(fromDate).map(d -> FormatTool.systemDate(fromDate.atStartOfDay()));
        var periodAfter = Optional.ofNullable(tillDate).map(d -> FormatTool.systemDate(tillDate.plusDays(1).atStartOfDay()));

        Stream<ContainerReportData> dbReports;
        if (periodStart.isPresent() && periodAfter.isPresent()) {
            dbReports = containerReportRepository.streamByCreateDateBetweenOrderByIdDesc(periodStart.get(), periodAfter.get());
        } else if (periodStart.isPresent()) {
            dbReports = containerReportRepository.streamByCreateDateIsAfterOrderByIdDesc(periodStart.get());
        } else if (periodAfter.isPresent()) {
            dbReports = containerReportRepository.streamByCreateDateIsBeforeOrderByIdDesc(periodAfter.get());
        } else {
            dbReports = containerReportRepository.streamByOrderByIdDesc();
        }

        var zipFile = Files.createTempFile("reports-", ".zip");
        // The database stream and the zip both close here, and the stream is consumed inside this
        // method's transaction, which Spring Data streaming queries need.
        try (dbReports; var zipOutput = new ZipOutputStream(Files.newOutputStream(zipFile))) {
            var iterator = dbReports.iterator();
            while (iterator.hasNext()) {
                var dbReport = iterator.next();
                var reportData = dbReport.getReportQuietly();
                // A report that cannot be read is skipped instead of failing the archive.
                if (reportData.isEmpty()) {
                    continue;
                }

                // Entries are grouped into one folder per creation day, e.g. <YMD>/report-17.html,
                // and carry the record's create date as their modification time.
                var zipFileName = FormatTool.dateYMD(dbReport.getCreateDate()) + "/report-" + reportData.get().getId() + ".html";
                var zipEntry = new ZipEntry(zipFileName);
                zipEntry.setLastModifiedTime(FileTime.from(dbReport.getCreateDate().toInstant()));

                zipOutput.putNextEntry(zipEntry);

                var view = createReportView(dbReport.getCreateDate(), reportData.get());
                // The renderer writes straight into the open entry, and closeEntry ends it before
                // the next putNextEntry.
                reportRenderer.renderHtml(view, zipOutput);

                zipOutput.closeEntry();
            }
        } catch (Exception e) {
            // A failed archive is not returned, so its temporary file goes now.
            Files.deleteIfExists(zipFile);
            throw e;
        }

        // On success the temporary file is left in place for the caller.
        return zipFile.toFile();
    }

    @Inject
    public ReportViewServiceImpl(
            final ContainerReportRepository containerReportRepository,
            final SystemPropertiesService systemPropertiesService,
            final ReportRenderer reportRenderer) {
        this.containerReportRepository = containerReportRepository;
        this.systemPropertiesService = systemPropertiesService;
        this.reportRenderer = reportRenderer;
    }
}
