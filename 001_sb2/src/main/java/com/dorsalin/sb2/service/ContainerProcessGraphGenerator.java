package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.program.CheckDestinationCommand;
import com.dorsalin.sb2.entity.program.ContainerProcessGraph;
import com.dorsalin.sb2.entity.program.Program;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Интерфейс генерации графа процесса для заданной конфигурации программы.
 */
public interface ContainerProcessGraphGenerator {

    ContainerProcessGraph createGraph(Program program, Date startTime, Set<Integer> except);

    int getDynamicLayerTime(Program prog, int startLayerIndex);

    /**
     * The report getter hands out the per-step time array itself, not a copy, so callers that
     * change it change the report.
     */
    ProgramAnalyzeReport analyze(Program program);

    Optional<ProgramAnalyzeReport> analyzeOptional(Program program);

    Integer selectSpareFinishPosition(int containerId, CheckDestinationCommand cdc,
                                         Set<Integer> except);

    /**
     * Доступное время для разгрузки по типу контейнера.
     *
     * @param type тип контейнера
     * @return доступное время для разгрузки контейнера заданного типа.
     */
    int getUnloadTime(Container.Type type);

    /**
     * DTO отчета для рабочей программы.
     */
    @Getter
    @AllArgsConstructor
    class ProgramAnalyzeReport {

        /**
         * Общая продолжительность рабочей программы.
         */
        private final int sumTime;

        /**
         * Суммарное время обработки.
         */
        private final int sumProcessTime;

        /**
         * Транспортировочное время.
         */
        private final int sumTransportTime;

        /**
         * Суммарное время обработки для каждого шага рабочей программы.
         */
        private final int[] processTimeBySteps;
    }
}
