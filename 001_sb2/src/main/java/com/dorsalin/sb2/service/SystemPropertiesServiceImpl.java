/*
 * Keeps one in-memory Properties instance for the application. At startup it is read from the
 * classpath defaults and then overlaid with the JSON stored in the system-properties content
 * block. saveProperties writes the whole instance back to that block, creating the block on first
 * save. Position type deletion events clear and save any of the three position type fields that
 * referred to the deleted type. getProperties hands out the same instance each time, so changes
 * made by callers are seen everywhere before they are saved.
 */
package com.dorsalin.sb2.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.service.positions.PositionTypeDeletedEvent;
import com.dorsalin.sb2.support.JsonTool;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class SystemPropertiesServiceImpl implements SystemPropertiesService {

	private Properties properties;
    private final ContentBlockRepository contentBlockRepository;

    @PostConstruct
    public void init() throws IOException {
		// Keys in the JSON that Properties lacks are skipped instead of failing startup.
		ObjectMapper om = JsonTool.newMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("properties.default.json")) {
			properties = om.readerFor(Properties.class).readValue(is);
		}
		ContentBlock cb = contentBlockRepository.findById(ContentBlock.systemProperties).orElse(null);
		// Only keys present in the stored body replace defaults; fields it omits keep their
		// default values. An empty body leaves the defaults as they are.
		if (cb != null && cb.getBody().length() > 0) {
			om.readerForUpdating(properties).readValue(cb.getBody());
		}
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    @Transactional
    public void saveProperties() {
		ObjectMapper om = JsonTool.newMapper();
		ContentBlock cb = contentBlockRepository.findById(ContentBlock.systemProperties).orElseGet(
				() -> ContentBlock.create(ContentBlock.systemProperties, ContentBlock.Type.json, "System properties", null));
		try {
			cb.setBody(om.writeValueAsString(properties));
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Cannot serialize properties object", e);
		}
		contentBlockRepository.save(cb);
	}

    @EventListener
    public void onPositionTypeDeleted(PositionTypeDeletedEvent event) {
        // Each matching field is cleared and saved on its own, so one event can save up to three
        // times.
        Properties props = getProperties();
        if (props.getPtUnloading() != null && event.getId() == props.getPtUnloading()) {
            props.setPtUnloading(null);
            saveProperties();
        }
        if (props.getPtLoading() != null && event.getId() == props.getPtLoading()) {
            props.setPtLoading(null);
            saveProperties();
        }
        if (props.getPtBuffer() != null && event.getId() == props.getPtBuffer()) {
            props.setPtBuffer(null);
            saveProperties();
        }
    }
}
