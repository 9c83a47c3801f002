/*
 * Supplies motion timings and lock zones to the planning code of its parent class. getTime first
 * resolves the transport's type through a per-id cache. It then looks the key up in a statistics
 * map loaded from the repository, and otherwise calls a JavaScript function from a stored content
 * block. The statistics map, the script engine and the lock-zone map are loaded lazily on first
 * use. reloadConfig drops all three so the next call reloads them, while the transport-type cache
 * is kept.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.content.ContentBlock;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.pg.MotionDataProvider;
import com.dorsalin.sb2.pg.ResourceReservationMap;
import com.dorsalin.sb2.repository.ContentBlockRepository;
import com.dorsalin.sb2.repository.MotionStatRepository;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TransportRepository;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DefaultMotionDataProvider extends MotionDataProvider {
    private static final Logger log = LoggerFactory.getLogger(DefaultMotionDataProvider.class);

    @Inject
    private ContentBlockRepository contentBlockRepository;
    @Inject
    private TransportRepository transportRepository;
    @Inject
    private PositionRepository positionRepository;
    @Inject
    private SystemPropertiesService systemPropertiesService;
    @Inject
    private MotionStatRepository motionStatRepository;
    /**
     * Position id to lock zone, published only once fully filled; volatile so the unsynchronized
     * test in getAoLockZone sees the finished map.
     */
    private volatile Map<Integer, Integer> aoLockZones;

    /**
     * Transport id to type, kept across reloadConfig. ConcurrentHashMap.computeIfAbsent stores
     * nothing when the loader returns null, so an id with no transport row reaches the repository
     * again on every call.
     */
    private Map<Integer, Transport.Type> transportTypes = new ConcurrentHashMap<>();
    /**
     * Null until first use or after reloadConfig; an empty map means statistics are switched off
     * or hold no rows.
     */
    private Map<Key, Integer> motionTimeStatistic;
    /**
     * Engine holding the evaluated motion script; null until loaded or after reloadConfig.
     */
    private Invocable msInvocable;

    @Override
    public void reloadConfig() {
        this.msInvocable = null;
        this.motionTimeStatistic = null;
        this.aoLockZones = null;
    }

    /**
     * Evaluates the stored script so its functions become callable. Any failure, including a
     * missing content block, is only logged and leaves msInvocable null, so the invocation in
     * getTime then fails inside its try and surfaces as BusinessLogicException.
     */
    private void initMotionScript() {
        try {
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByMimeType("text/javascript");
            String script = contentBlockRepository.findById(ContentBlock.motionScript).get().getBody();
            engine.eval(script);

            this.msInvocable = (Invocable) engine;
        } catch (Exception e) {
            log.error("Cannot invoke motion script", e);
        }

    }

    private synchronized Map<Key, Integer> initMotionTimeStatistics() {
        // The map is assigned once filled, so no other thread sees it partly loaded. With statistics
        // disabled an empty map marks the cache as loaded and the repository isn't read on every call.
        Map<Key, Integer> motionTimeStatistic = new ConcurrentHashMap<>();
        if (!systemPropertiesService.getProperties().isUseTransportStatistic()) {
            return this.motionTimeStatistic = motionTimeStatistic;
        }
        motionStatRepository.findAll().stream()
                .forEach(ms -> motionTimeStatistic.put(new Key(ms), Math.round(ms.getAvgMotionTime())));
        log.info("Motion statistics were loaded, {} items in cache", motionTimeStatistic.size());
        return this.motionTimeStatistic = motionTimeStatistic;
    }

    /**
     * Returns null for an id with no transport row, which getTime rejects.
     */
    protected Transport.Type loadTransportType(int tId) {
        return transportRepository.findById(tId).map(t -> t.getType()).orElse(null);
    }

    public Transport.Type getType(int transport) {
        return transportTypes.computeIfAbsent(transport, this::loadTransportType);
    }

    /**
     * A matching statistics row wins; only keys without one reach the script.
     */
    public int getTime(Key key) {
        Transport.Type tt = getType(key.transport());
        if (tt == null || tt == Transport.Type.UNKNOWN) {
            throw new BusinessLogicException("Cannot calculate transfer time for transer type " + tt);
        }

        // Read once, as reloadConfig may drop the field meanwhile.
        Map<Key, Integer> motionTimeStatistic = this.motionTimeStatistic;
        if (motionTimeStatistic == null) {
            motionTimeStatistic = initMotionTimeStatistics();
        }

        // An empty map skips the lookup and goes straight to the script.
        if (motionTimeStatistic.size() > 0) {
            Integer time = motionTimeStatistic.get(key);
            if (time != null) {
                return time;
            }
        }

        if (msInvocable == null) {
            initMotionScript();
        }

        String actionName = key.isMotion() ? "Motion" : (key.isPut() ? "Put" : "Take");
        // The name is built from type and action, e.g. a TRANSFER motion calls
        // getTransferMotionTime and an AO put calls getAOPutTime; every type other than TRANSFER
        // takes the AO name here.
        String methodName = "get" + (tt == Transport.Type.TRANSFER ? "Transfer" : "AO") + actionName + "Time";
        // Motions pass start, target and load; puts pass only the start; takes pass the start and
        // the delay.
        Object[] args = key.isMotion() ?
                new Object[] {key.startPosition(), key.targetPosition(), key.load()} :
                (key.isPut() ? new Object[] {key.startPosition()} : new Object[] {key.startPosition(), key.delay()});

        try {
            // The script's number is scaled by 1000 and rounded, e.g. 2.4567 becomes 2457;
            // statistics values above are returned as stored.
            return (int) Math.round(((Number) this.msInvocable.invokeFunction(methodName, args)).doubleValue() * 1000);
        } catch (Exception e) {
            throw new BusinessLogicException("Cannot get command execution time (function " + methodName + ")", e);
        }
    }

    @Override
    public int makeReservations(MotionCommand cmd, ResourceReservationMap rrm) {
        Transport.Type tt = getType(cmd.getTransport());
        return makeReservations(cmd, tt, rrm);
    }

    @Override
    public int makeReservations(MotionCommand mcTake, MotionCommand mcMove, MotionCommand mcPut,
            ResourceReservationMap rrm) {
        return super.makeReservations(mcTake, mcMove, mcPut, rrm);
    }

    /**
     * Double-checked: the outer test skips locking once loaded, the inner one keeps two threads
     * from loading twice.
     */
    public int getAoLockZone(int position) {
        if (aoLockZones == null) {
            synchronized (this) {
                if (aoLockZones == null) {
                    // Filled before it is published, so no other thread sees a partial map.
                    Map<Integer, Integer> zones = new HashMap<>();
                    positionRepository.findAll().forEach(p -> zones.put(p.getId(), p.getAoLockZone()));
                    aoLockZones = zones;
                }
            }
        }

        // Positions without a repository row fall in zone 1.
        return aoLockZones.getOrDefault(position, 1);
    }
}
