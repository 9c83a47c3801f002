package com.dorsalin.sb2.service;

import com.dorsalin.sb2.entity.program.ProcessCommand;

public interface BathControlService {

    /**
     * Also forgets all active commands, so every bath counts as free afterwards.
     */
    void clearCommandQueue();

    /**
     * Создает шаги команд для выпрямителя ванны из профиля выпрямителя текущего шага рабочей программы
     * и добавляет их в общую очередь.
     * @param pc команда обработки в ванне
     */
    void startProcessCommand(ProcessCommand pc);

    /**
     * Убирает команды выпрямителя позиции из очереди и отключает выпрямитель.
     * @param position позиция, для которой завершается процесс.
     */
    void finishProcessCommand(int position);

    /**
     * Number of rectifier steps still waiting to be sent.
     */
    int getQueueSize();
}
