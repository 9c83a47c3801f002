/*
 * Parses telemetry messages made of "name=value" items separated by ";" and keeps the latest
 * reading for each parameter name in memory. A reading is written to the repository only when it
 * differs by more than 0.1 from the last saved one, and the unsaved reading before such a jump is
 * written too. Each reading also updates an in-memory BathTelemetry record for its position
 * (temperature, voltage or current), and that record is pushed through WebSocketBroadcast. The
 * motion callbacks keep one MotionLog per transport: it is opened when a command is sent, timed at
 * start and finish, and then passed to MotionLogService.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.program.MotionCommand;
import com.dorsalin.sb2.entity.telemetry.MotionLog;
import com.dorsalin.sb2.entity.telemetry.TelemetryParam;
import com.dorsalin.sb2.entity.telemetry.TelemetryValue;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.repository.TelemetryParamRepository;
import com.dorsalin.sb2.repository.TelemetryValueRepository;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;

import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class TelemetryMessageProcessorImpl implements TelemetryMessageProcessor {

    private static final Logger log = LoggerFactory.getLogger(TelemetryMessageProcessorImpl.class);

    /**
     * Finds the first run of digits in a parameter name; for example "b12t" yields 12 and "r3v"
     * yields 3.
     */
    private static final Pattern pNumber = Pattern.compile("[0-9]+");

    @Inject
    private TelemetryParamRepository paramRepository;

    @Inject
    private TelemetryValueRepository valueRepository;

    @Inject
    private PositionRepository positionRepository;

    @Inject
    private TimeProvider timeProvider;

    @Inject
    private MotionLogService motionLogService;

    @Inject
    private WebSocketBroadcast webSocketBroadcast;

    /**
     * Holds the last value written per name; it is the baseline for the 0.1 threshold, and its
     * param is reused so the name needs no repository lookup.
     */
    private Map<String, TelemetryValue> lastSavedValues = new ConcurrentHashMap<>();

    /**
     * Holds the most recent reading per name, saved or not; flushPositionTelemetry writes from
     * here.
     */
    private Map<String, TelemetryValue> lastValues = new ConcurrentHashMap<>();

    /**
     * Keyed by position id, while the next map is keyed by rectifier number; for a position with a
     * rectifier both maps point to the same BathTelemetry, so "b" and "r" readings update one
     * record.
     */
    private Map<Integer, BathTelemetry> bathTelemetry = new ConcurrentHashMap<>();
    private Map<Integer, BathTelemetry> rectifierTelemetry = new ConcurrentHashMap<>();

    /**
     * Holds the open motion per transport id, from onMotionCommandSent until onMotionFinished
     * removes it.
     */
    private Map<Integer, MotionLog> currentMotions = new ConcurrentHashMap<>();

    @Override
    public Collection<BathTelemetry> getTelemetry() {
        // Returns the live values view of the map rather than a snapshot.
        return bathTelemetry.values();
    }

    @Override
    @Transactional
    public void flushPositionTelemetry(Position pos) {
        // Builds names the same way updateCurrentBathTelemetry reads them: "b<positionId>t" for
        // temperature and "r<rectifier>v" and "r<rectifier>i" for voltage and current.
        List<String> paramNames = new ArrayList<>();
        paramNames.add("b" + pos.getId() + "t");
        if (pos.getRectifierNumber() != null) {
            paramNames.add("r" + pos.getRectifierNumber() + "v");
            paramNames.add("r" + pos.getRectifierNumber() + "i");
        }

        for (String name : paramNames) {
            TelemetryValue pv = lastValues.get(name);
            if (pv == null) {
                continue;
            }

            valueRepository.save(pv);
            // Dropping the saved baseline makes the next reading of this name count as significant
            // (old value null), so it is always saved, and its param is looked up again through
            // getParam.
            lastSavedValues.remove(name);
        }
    }

    protected boolean isSignificantChange(TelemetryValue oldValue, TelemetryValue newValue) {
        if (oldValue == null) {
            return true;
        }

        // For example 20.0 to 20.05 is not significant, but 20.0 to 20.2 is.
        return (Math.abs(oldValue.getValue() - newValue.getValue()) > 0.1f);
    }

    /**
     * Synchronized so that concurrent first readings of a new name run this find-or-create one at
     * a time on this instance.
     */
    protected synchronized TelemetryParam getParam(String name) {
        TelemetryParam param = paramRepository.findByName(name);
        if (param == null) {
            param = paramRepository.save(TelemetryParam.create(name));
        }

        return param;
    }

    protected void updateCurrentBathTelemetry(TelemetryValue value) {
        String pn = value.getParam().getName();

        Matcher m = pNumber.matcher(pn);
        if (!m.find()) {
            return;
        }

        // A digit run beyond int range throws NumberFormatException here.
        int id = Integer.parseInt(m.group());
        BathTelemetry bt = null;
        Position newPosition = null;
        // The prefix selects the map; a name starting with neither "r" nor "b" leaves both locals
        // null and returns below without broadcasting.
        if (pn.startsWith("r")) {
            bt = rectifierTelemetry.get(id);
            if (bt == null) {
                // Scans every position for one whose rectifier number equals the id; the Integer
                // is unboxed for the == comparison.
                newPosition = positionRepository.findAll().stream().filter(p -> p.getRectifierNumber() != null && p.getRectifierNumber() == id).findAny().orElse(null);
            }
        } else if (pn.startsWith("b")) {
            bt = bathTelemetry.get(id);
            if (bt == null) {
                newPosition = positionRepository.findById(id).orElse(null);
            }
        }

        if (bt == null) {
            if (newPosition == null) {
                return;
            }
            // The first reading for a position creates its record and registers it under both its
            // position id and its rectifier number.
            bt = new BathTelemetry();
            bt.setId(newPosition.getId());
            bathTelemetry.put(newPosition.getId(), bt);
            if (newPosition.getRectifierNumber() != null) {
                rectifierTelemetry.put(newPosition.getRectifierNumber(), bt);
            }
        }

        // A name with none of these suffixes changes no field but still broadcasts the record.
        if (pn.endsWith("t")) {
            bt.setTemp(value.getValue());
        } else if (pn.endsWith("v")) {
            bt.setVoltage(value.getValue());
        } else if (pn.endsWith("i")) {
            bt.setCurrent(value.getValue());
        }

        webSocketBroadcast.sendTelemetry(bt);
    }

    @Override
    @Transactional
    public void processMessage(String data) {
        Date now = timeProvider.currentDate();
        // For example "b1t=20.5;r2v=12;" splits into two items plus a trailing empty one, which is
        // skipped.
        String[] items = data.split(";");
        for (String item : items) {
            if (item.length() == 0) {
                continue;
            }

            String[] pair = item.split("=");

            // Items such as "x" or "a=b=c" are logged and skipped; a non-numeric value instead
            // makes parseFloat throw, which ends processing of the remaining items.
            if (pair.length != 2) {
                log.warn("Incoming message {} has unreadable block {}, ignoring", data, item);
                continue;
            }

            String name = pair[0];
            float val = Float.parseFloat(pair[1]);
            TelemetryValue lastSavedVal = lastSavedValues.get(name);
            TelemetryParam param = (lastSavedVal == null) ? getParam(name) : lastSavedVal.getParam();

            TelemetryValue newVal = TelemetryValue.create(param, val, now);
            TelemetryValue lastVal = lastValues.get(name);

            if (isSignificantChange(lastSavedVal, newVal)) {
                // Keeps the level before a jump: with 20.0 saved, 20.05 only held, then 21.0
                // arriving, 20.05 is saved first because it differs from 21.0 by more than 0.1,
                // and then 21.0 is saved.
                if (lastVal != null && lastSavedVal != null && lastVal.getId() != lastSavedVal.getId() && isSignificantChange(lastVal, newVal)) {
                    valueRepository.save(lastVal);
                }

                valueRepository.save(newVal);
                lastSavedValues.put(name, newVal);
            }

            // Updated for every reading, so a later flush or jump check sees it even if it was not
            // saved.
            lastValues.put(name, newVal);

            updateCurrentBathTelemetry(newVal);
        }

    }

    @Override
    public void onMotionCommandSent(MotionCommand mc) {
        // Replaces any motion still open for this transport.
        currentMotions.put(mc.getTransport(), MotionLog.create(mc, timeProvider.currentDate()));
    }

    @Override
    public void onMotionStarted(int transportId) {
        MotionLog ml = currentMotions.get(transportId);
        if (ml != null) {
            // Start time is the difference between timeProvider.now() and the command date's epoch
            // milliseconds, narrowed to int.
            ml.setStartTime((int) (timeProvider.now() - ml.getDate().getTime()));
        }

    }

    @Override
    public void onMotionFinished(int transportId) {
        // Removing the entry means a repeated finish, or a finish with no command recorded,
        // returns without logging anything.
        MotionLog ml = currentMotions.remove(transportId);
        if (ml == null) return;
        // Motion time subtracts the start offset, so it measures only the time from start to
        // finish.
        ml.setMotionTime((int) (timeProvider.now() - ml.getDate().getTime() - ml.getStartTime()));

        motionLogService.processMotionLog(ml);
    }
}
