package com.dorsalin.sb2.controllers.dto;

import com.dorsalin.sb2.message.UpdateSchemeMessage;
import com.dorsalin.sb2.service.positions.PlayerData;

import java.util.List;

import lombok.Data;

@Data
public class PlayerStateData {
    /**
     * SVG схемы
     */
    private final String playerSvg;
    /**
     * данные для заполнения схемы
     */
    private final PlayerData playerData;
    /**
     * начальное состояние в виде набора событий
     */
    private final List<UpdateSchemeMessage> initialMessages;
}
