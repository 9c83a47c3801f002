/*
 * Turns bath processing commands into timed rectifier steps and sends them to the PLC from a
 * background thread. startProcessCommand registers the command for its position in activeCommands.
 * It then expands the action's rectifier profile into steps with absolute start times, scales them
 * by a current factor and merges them into the shared queue sorted by start time. The worker
 * started in init takes the head step once its start time is reached and sends it, otherwise it
 * waits on the queue monitor. finishProcessCommand unregisters the position, drops that
 * rectifier's queued steps and sends a zero command, and every queue change synchronizes on
 * stepQueue.
 */
package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.entity.program.ProcessCommand;
import com.dorsalin.sb2.error.BusinessLogicException;
import com.dorsalin.sb2.repository.PositionRepository;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;
import com.dorsalin.sb2.service.timeprovider.VirtualTimeProvider;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Работа через очередь команд выпрямителя.
 */
@Service
@Slf4j
class BathControlServiceImpl implements BathControlService {

    /**
     * Отправка сообщений в PLC.
     */
    @Inject
    private PlcMessageSender plcMessageSender;

    /**
     * Репозиторий позиции.
     */
    @Inject
    private PositionRepository positionRepository;

    /**
     * Источник текущего времени.
     */
    @Inject
    private TimeProvider timeProvider;

    /**
     * Потокобезопасный список активных рабочих программ.
     */
    private Map<Integer, ProcessCommand> activeCommands = Collections.synchronizedMap(new HashMap<>());

    /**
     * Потоко-небезопасная очередь команд выпрямителя.
     */
    private LinkedList<RectifierProfileStep> stepQueue = new LinkedList<>();

    /**
     * Поток исполнения комманд.
     */
    private Thread processQueueThread;

    /**
     * One timed rectifier command: startTime is an absolute timestamp, while timeLength keeps the
     * profile interval unchanged, the same value that is multiplied by 1000 when later start times
     * are computed.
     */
    static class RectifierProfileStep {

        /**
         * Номер выпрямителя.
         */
        @Getter
        private final int number;

        /**
         * Тип профиля выпрямителя.
         */
        @Getter
        private final RectifierProfile.Type type;

        /**
         * Время срабатывания команды.
         */
        @Getter
        private final long startTime;

        /**
         * Продолжительность.
         */
        @Getter
        private final int timeLength;

        /**
         * Значение A или В.
         */
        @Getter
        private final float value;

        public RectifierProfileStep(int number, RectifierProfile.Type type, long startTime, int timeLength, float value) {
            this.number = number;
            this.type = type;
            this.startTime = startTime;
            this.timeLength = timeLength;
            this.value = value;
        }
    }


    /**
     * The worker starts only when the time provider is not a VirtualTimeProvider; with a virtual
     * provider no thread is started here.
     */
    @PostConstruct
    public void init() {
        if (!(timeProvider instanceof VirtualTimeProvider)) {
            processQueueThread = new Thread(this::processCommandQueue, "Rectifier commands thread");
            processQueueThread.start();
        }
    }

    /**
     * The interrupt ends the worker either through the InterruptedException thrown from wait or
     * through the Thread.interrupted check at the top of its loop.
     */
    @PreDestroy
    public void destroy() {
        if (processQueueThread != null) {
            processQueueThread.interrupt();
        }
    }

    /**
     * Drops all queued steps and registrations without sending any PLC command.
     */
    @Override
    public void clearCommandQueue() {
        synchronized (stepQueue) {
            stepQueue.clear();
        }
        activeCommands.clear();
        log.info("Command queue cleared");
    }


    @Override
    @Transactional
    public void startProcessCommand(ProcessCommand pc) {
        Integer step = pc.getPaIndex();
        // Without an action index there is no profile to expand, so the command is only logged and
        // nothing is registered.
        if (step == null) {
            log.warn("Command {} for container {} not contains step, bath processing canceled", pc,
                    pc.getProgram().getContainer().getId());
            return;
        }
        // Optional.get throws NoSuchElementException for an unknown position, before the position
        // is registered.
        Position pos = positionRepository.findById(pc.getPosition()).get();
        if (pos.getRectifierNumber() == null) {
            log.warn("Position {} does not have rectifier id, bath processing canceled", pc.getPosition());
            return;
        }
        log.info("Starting step {} of program {} in bath {}", step, pc.getProgram().getId(), pc.getPosition());

        // A clash leaves the running command in the map. Any later exception leaves the position
        // registered until finishProcessCommand or clearCommandQueue.
        ProcessCommand prev = activeCommands.putIfAbsent(pc.getPosition(), pc);
        // The clash is detected before any steps are built, so a rejected command adds nothing to
        // the queue.
        if (prev != null) {
            throw new BusinessLogicException("Bath " + pc.getPosition() + " already used by program " +
                    prev.getProgram().getId());
        }

        // The step index selects the action of the coating's process, and the same index reads the
        // program's current values and densities below.
        ProcessAction pa = pc.getProgram().getCoating().getProcess().getActions().get(step);
        RectifierProfile rp = pa.getRectifierProfile();
        long processTime = pc.getProcessTime();
        long sumTime = 0;

        // A factor of 1 leaves profile values unscaled for every type other than CURRENT.
        float areaFactor = 1.f;
        if (rp.getType() == RectifierProfile.Type.CURRENT) {
            // A per-program percentage takes precedence over area scaling: a value of 150 gives a
            // factor of 1.5.
            if (pc.getProgram().getCurrentValues() != null && pc.getProgram().getCurrentValues()[step] != null) {
                // Коэффициент для тока в программе.
                areaFactor = pc.getProgram().getCurrentValues()[step] * 0.01f;
            }
            else {
                // Коэффициент тока по площади и плотности тока для ванны.
                Container c = pc.getProgram().getContainer();
                areaFactor = c.getDetailsArea();
                if (c.getSelfArea() != null) {
                    areaFactor += c.getSelfArea();
                }
                // The action's position type must match the bath's position type.
                if (pa.getPositionType().getId() == pos.getType().getId()) {
                    // Details area 2.0 plus self area 0.5 with a density of 40 gives 2.5 * 0.01 *
                    // 40 = 1.0.
                    areaFactor = areaFactor * 0.01f * pc.getProgram().getCurrentDensities()[step];
                } else {
                    throw new BusinessLogicException("Incorrect position type on step " + step + " of program " +
                            pc.getProgram().getId());
                }
            }
        }

        // Создание очереди шагов, учитывая цикличность выпрямителя.
        List<RectifierProfileStep> steps = new ArrayList<>();
        // A cycled step before the last value repeats the profile tail: with 4 values and
        // cycledStep 1 the indices run 0,1,2,3,2,3 and so on. Steps are added until the
        // accumulated time reaches processTime, so with 10-second intervals and processTime 35000
        // the steps start at offsets 0, 10000, 20000 and 30000, and the last one runs past
        // processTime.
        if (rp.getCycledStep()!= null && rp.getCycledStep() < rp. getValues().size() - 1) {
            int i = 0;
            while (sumTime < processTime) {
                float value = rp.getValues().get(i) * areaFactor;
                int time = rp.getTimeIntervals().get(i);
                steps.add(new RectifierProfileStep(pos.getRectifierNumber(), rp.getType(),
                        pc.getStartTime().getTime() + sumTime, time, value));
                // The interval is multiplied by 1000 before it is added to the offset, and the
                // long literal keeps the product in long arithmetic.
                sumTime += time * 1000l;
                i++;
                if (i == rp.getValues().size()) {
                    // The index wraps to the step after cycledStep rather than to zero, so steps
                    // up to cycledStep run only once.
                    i = rp.getCycledStep() + 1;
                }
            }
        } else if (rp.getType() != RectifierProfile.Type.BUILT_IN) {
            // Without a usable cycle the profile plays once; this branch also takes a cycledStep
            // that points at or past the last value.
            for (int i = 0; i < rp.getValues().size(); i++) {
                float value = rp.getValues().get(i) * areaFactor;
                int time = rp.getTimeIntervals().get(i);
                steps.add(new RectifierProfileStep(pos.getRectifierNumber(), rp.getType(),
                        pc.getStartTime().getTime() + sumTime, time, value));
                sumTime += time * 1000l;
            }
            // A final zero step is appended only when no cycle is defined and the last value is
            // nonzero; with cycledStep at the last index no zero step is added.
            if (rp.getCycledStep() == null && rp.getValues().get(rp.getValues().size() -1 ) != 0.f) {
                steps.add(new RectifierProfileStep(pos.getRectifierNumber(), rp.getType(),
                        pc.getStartTime().getTime() + sumTime, 0, 0.f));
            }
        } else {
            // Only reached for BUILT_IN profiles without a usable cycle: one step at the command
            // start with length 0 and value 1, without areaFactor.
            steps.add(new RectifierProfileStep(pos.getRectifierNumber(), rp.getType(),
                    pc.getStartTime().getTime(), 0, 1.f));
        }

        // Добавляем шаги в общую очередь выпрямителей.
        synchronized (stepQueue) {
            stepQueue.addAll(steps);
            // List.sort is stable, so steps with equal start times keep their insertion order, and
            // the earliest step is always at the head for the worker.
            stepQueue.sort((s1, s2) -> Long.compare(s1.getStartTime(), s2.getStartTime()));

            log.info("{} rectifier profile steps created for program {}, position {}; current queue size: {}",
                    steps.size(), pc.getProgram().getId(), pc.getPosition(), stepQueue.size());
            // Wakes a worker waiting on an empty queue or a later head step, so it rechecks the queue.
            stepQueue.notify();
        }
    }


    @Override
    public void finishProcessCommand(int position) {
        // Removing first makes a repeated call, or a call for an unregistered position, return
        // without touching the queue or the PLC.
        ProcessCommand pc = activeCommands.remove(position);
        if (pc == null) {
            return;
        }
        Position pos = positionRepository.findById(pc.getPosition()).get();
        log.info("Stopping rectifier {} on position {}", pos.getRectifierNumber(), position);

        synchronized (stepQueue) {
            // Steps are matched by rectifier number, so every queued step for that rectifier is
            // dropped, whichever position queued it.
            stepQueue.removeIf(s -> s.getNumber() == pos.getRectifierNumber());
        }
        plcMessageSender.sendRectifierCommand(pos.getRectifierNumber(), 0,
                RectifierProfile.Type.CURRENT, 0.f);
    }

    /**
     * Отправка команды ПЛК для выпрямителя.
     * @param step шаг профиля выпрямителя
     */
    protected void processRectifierCommand(RectifierProfileStep step) {
        // Overridable hook through which the worker sends each due step.
        plcMessageSender.sendRectifierCommand(step.getNumber(), step.getTimeLength(), step.getType(), step.getValue());
    }

    /**
     * Поток обработки комманд выпрямителя.
     */
    private void processCommandQueue() {
        while (!Thread.interrupted()) {
            // With an empty queue timeWait stays 0, and Object.wait(0) blocks until a notify or an
            // interrupt.
            long timeWait = 0;

            RectifierProfileStep step = null;
            synchronized (stepQueue) {
                if (stepQueue.size() > 0) {
                    step = stepQueue.peek();
                    final long now = timeProvider.now();
                    if (step.getStartTime() > now) {
                        // A head step that is not yet due stays in place and the wait lasts until
                        // its start time: a step due at 5000 with now at 3200 waits 1800.
                        timeWait = step.getStartTime() - now;
                        step = null;
                    } else {
                        // Only the head is removed, and only once it is due, so later steps wait
                        // for the next pass.
                        stepQueue.pop();
                    }
                }
                if (step == null) {
                    try {
                        // Waiting under the lock of the check pairs with notify in startProcessCommand,
                        // so a step added after the check is not missed.
                        stepQueue.wait(timeWait);
                    } catch (InterruptedException e) {
                        log.info("Rectifier commands thread interrupted");
                        break;
                    }
                }
            }
            if (step != null) {
                // The command is sent outside the lock, so a slow PLC call does not block
                // startProcessCommand or finishProcessCommand.
                processRectifierCommand(step);
            }
        }
        log.info("Rectifier commands thread stopped");
    }

    @Override
    public int getQueueSize() {
        return stepQueue.size();
    }
}
