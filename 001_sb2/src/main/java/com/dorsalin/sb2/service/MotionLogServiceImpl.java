/*
 * Buffers incoming motion logs in memory and, on a scheduled task, saves them in one batch and
 * folds each into a running statistic per key of transport, start position, target position, delay
 * and load flag. processMotionLog appends under the object lock, and flushMotionLogs swaps the
 * buffer out under the same lock, so appends wait only for the swap and not for the saves.
 * Statistics are loaded from the repository at startup into a concurrent map, and a flush writes
 * back only the entries its logs touched.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.telemetry.MotionLog;
import com.dorsalin.sb2.entity.telemetry.MotionStat;
import com.dorsalin.sb2.pg.MotionDataProvider.Key;
import com.dorsalin.sb2.repository.MotionLogRepository;
import com.dorsalin.sb2.repository.MotionStatRepository;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Process motion logs and create motion statistics
 */
@Service
class MotionLogServiceImpl implements MotionLogService {

    private static final Logger log = LoggerFactory.getLogger(MotionLogServiceImpl.class);

    @Inject
    private ScheduledExecutorService scheduledExecutorService;

    @Inject
    private MotionLogRepository motionLogRepository;

    @Inject
    private MotionStatRepository motionStatRepository;

    /**
     * The whole list is replaced on each flush; volatile together with the object lock makes every
     * thread see the current list.
     */
    private volatile List<MotionLog> motionLogs = new ArrayList<>();

    private Map<Key, MotionStat> motionStats = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // The first flush runs 60 seconds after startup and each later one 60 seconds after the
        // previous run ends, so flushes from this schedule never overlap.
        scheduledExecutorService.scheduleWithFixedDelay(this::flushMotionLogs, 60, 60, TimeUnit.SECONDS);
        // load existing statistic
        motionStatRepository.findAll().forEach(ms ->
                motionStats.put(new Key(ms.getTransport(), ms.getStartPosition(), ms.getTargetPosition(), ms.getDelay(), ms.isLoad()), ms));
    }

    protected void flushMotionLogs() {
        List<MotionLog> motionLogs;
        // Logs added after the swap go to the new list and wait for the next flush.
        synchronized (this) {
            if (this.motionLogs.size() == 0)
                return;
            motionLogs = this.motionLogs;
            this.motionLogs = new ArrayList<>();
        }

        try {
            motionLogRepository.saveAll(motionLogs);
        } catch (RuntimeException e) {
            // Thrown on, it would end the scheduled flushes. The batch goes back for the next one.
            log.error("Cannot save {} motion log items, kept for the next flush", motionLogs.size(), e);
            synchronized (this) {
                // On a failed save, logs that arrived in the meantime are appended after the
                // failed batch, so older logs stay ahead of newer ones.
                motionLogs.addAll(this.motionLogs);
                this.motionLogs = motionLogs;
            }
            return;
        }
        log.info("{} motion log items were added", motionLogs.size());

        // Each distinct key is collected once, e.g. ten logs on two routes lead to two saved
        // statistics.
        Set<Key> usedKeys = new HashSet<>();
        for (MotionLog ml : motionLogs) {
            Key key = new Key(ml);
            usedKeys.add(key);
            // The first log for a key creates its statistic and later ones are merged into it by
            // add with 0.1f; compute runs atomically for each key in the concurrent map.
            motionStats.compute(key, (k, ms) -> ms == null ? MotionStat.create(ml) : ms.add(ml, 0.1f));
        }

        // Read back after all merges, so each saved statistic includes every log of this batch.
        List<MotionStat> updatedMotionStats = usedKeys.stream().map(motionStats::get).toList();
        try {
            motionStatRepository.saveAll(updatedMotionStats);
        } catch (RuntimeException e) {
            // The statistics stay in memory and are saved again with the next logs of their keys.
            log.error("Cannot save motion statistics", e);
            return;
        }
        log.info("{} motion statistic items were updated", usedKeys.size());
    }

    @Override
    public void processMotionLog(MotionLog motionLog) {
        synchronized (this) {
            motionLogs.add(motionLog);
        }
    }
}
