package com.dorsalin.sb2.boot;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Settings of application.properties under "sb2.", each group a bean of its own.
 */
public class ApplicationProperties {

    @Bean
    @ConfigurationProperties("sb2.build")
    public Build applicationBuild() {
        return new Build();
    }

    @Bean
    @ConfigurationProperties("sb2.prometheus")
    public Prometheus prometheus() {
        return new Prometheus();
    }

    @Bean
    @ConfigurationProperties("sb2.snapshots")
    public Snapshots snapshots() {
        return new Snapshots();
    }

    /**
     * Version and time of the build, shown on the pages.
     */
    @Getter
    @Setter
    @ToString
    public static class Build {
        private String version;
        private String time;
    }

    /**
     * URL of the Prometheus alerts API, e.g. http://127.0.0.1:9090/api/v1/alerts.
     */
    @Getter
    @Setter
    public static class Prometheus {
        private String url;
    }

    /**
     * Folder of the snapshots, and the files that a snapshot archives: entry name in the zip to path.
     */
    @Getter
    @Setter
    public static class Snapshots {
        private String folder;
        private Map<String, String> files = new LinkedHashMap<>();

        public Map<String, String> archiveFileMap() {
            return files;
        }
    }
}
