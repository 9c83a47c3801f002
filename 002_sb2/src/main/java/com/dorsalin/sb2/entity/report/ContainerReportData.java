/*
 * Stores a ContainerReport as a JSON string in a table row and turns it back into an object on
 * demand. create serializes with a shared Jackson mapper and getReport parses. getReportQuietly
 * wraps that parse for callers that would rather get an empty result than an exception.
 */
package com.dorsalin.sb2.entity.report;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Optional;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отчёт в сериализованном виде
 */
@Entity
@Table(name = "container_report")
public class ContainerReportData {
    private static final Logger log = LoggerFactory.getLogger(ContainerReportData.class);
    /**
     * One mapper is shared by all instances. It ignores JSON properties that ContainerReport does
     * not have, so stored reports that carry extra fields still load.
     */
    private static final ObjectMapper mapper;
    static {
        mapper = new ObjectMapper();
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Not generated: create copies it from the report, which in turn takes it from the container
     * id.
     */
    @Id
    private int id;
    private Date createDate;

    @JdbcTypeCode(SqlTypes.JSON)
    private String data; // JSON отчёта

    public static ContainerReportData create(ContainerReport report) throws JsonProcessingException {
        ContainerReportData crd = new ContainerReportData();
        crd.setId(report.getId());
        // This timestamp marks the moment of serialization and is set separately from the report's
        // own createDate.
        crd.setCreateDate(new Date());
        crd.setData(mapper.writeValueAsString(report));
        return crd;
    }

    public ContainerReport getReport() throws JsonProcessingException {
        return mapper.readerFor(ContainerReport.class).readValue(getData());
    }

    /**
     * A JSON null literal parses to null and becomes an empty Optional, the same result as a parse
     * failure; only the failure is logged.
     */
    public Optional<ContainerReport> getReportQuietly(){
        try{
            return Optional.ofNullable(getReport());
        } catch (JsonProcessingException e) {
            log.error("cannot read report",e);
            return Optional.empty();
        }
    }

    public int getId() {
        return id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getData() {
        return data;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setData(String data) {
        this.data = data;
    }
}
