/*
 * Builds the snapshot the dashboard's schema player draws. Positions and transports are converted
 * here from their entities, with the latest bath readings when there are any. Containers arrive as
 * ready-made ContainerInfo objects. The three lists are final and only grow through the add
 * methods, so entries appear in the order of the calls. Lombok supplies the getters that the JSON
 * output reads. The container CSS and SVG are plain values that the caller sets.
 */
package com.dorsalin.sb2.service.positions;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.entity.detail.ContainerDetail;
import com.dorsalin.sb2.entity.device.Position;
import com.dorsalin.sb2.entity.device.Transport;
import com.dorsalin.sb2.entity.program.Program;
import com.dorsalin.sb2.service.TelemetryMessageProcessor;
import com.dorsalin.sb2.support.FormatTool;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Data the schema player on the dashboard fills the line with: positions, transports and the
 * containers on the line. Sent as JSON.
 */
@Getter
@Setter
public class PlayerData {

    private String containerCss;
    private String containerSvg;

    /**
     * No setters are generated for these final lists. They change only through the add methods.
     */
    private final List<PositionInfo> positions = new ArrayList<>();
    private final List<TransportInfo> transports = new ArrayList<>();
    private final List<ContainerInfo> containers = new ArrayList<>();

    /**
     * Telemetry may be null when the bath has reported nothing yet.
     */
    public void addPosition(Position position, TelemetryMessageProcessor.BathTelemetry telemetry) {
        // One entry is added per call. Adding the same position twice gives two entries.
        positions.add(new PositionInfo(position, telemetry));
    }

    public void addTransport(Transport transport) {
        transports.add(new TransportInfo(transport));
    }

    /**
     * The object is added as given, so fields set on it later still show up in the output.
     */
    public void addContainer(ContainerInfo container) {
        containers.add(container);
    }

    /**
     * A position with its type and readings. The type's id, name, maximum current and label are
     * null when the position has no type.
     */
    @Getter
    public static class PositionInfo {
        private final int id;
        private final int line;
        private final boolean enabled;
        private final boolean humanLock;
        private final Container.Type containerType;
        private final Integer rectifierNumber;
        private final Integer type;
        private final String typeName;
        private final Float maxCurrent;
        /**
         * Short label drawn on the schema, see FormatTool.getSchemaPositionLabel.
         */
        private final String label;
        private final Float temp;
        private final Float voltage;
        private final Float current;

        public PositionInfo(Position position, TelemetryMessageProcessor.BathTelemetry telemetry) {
            this.id = position.getId();
            this.line = position.getLine();
            this.enabled = position.isEnabled();
            this.humanLock = position.isHumanLock();
            this.containerType = position.getContainerType();
            this.rectifierNumber = position.getRectifierNumber();
            var positionType = position.getType();
            this.type = positionType == null ? null : positionType.getId();
            this.typeName = positionType == null ? null : positionType.getName();
            this.maxCurrent = positionType == null ? null : positionType.getMaxCurrent();
            this.label = positionType == null ? null : FormatTool.getSchemaPositionLabel(positionType);
            // The three readings are null together when there is no telemetry.
            this.temp = telemetry == null ? null : telemetry.getTemp();
            this.voltage = telemetry == null ? null : telemetry.getVoltage();
            this.current = telemetry == null ? null : telemetry.getCurrent();
        }
    }

    /**
     * A transport's number, enabled flag, allowed position range and current position, copied as
     * the entity returns them.
     */
    @Getter
    public static class TransportInfo {
        private final int id;
        private final Transport.Type type;
        private final Integer number;
        private final boolean enabled;
        private final Integer minPosition;
        private final Integer maxPosition;
        private final Integer position;

        public TransportInfo(Transport transport) {
            this.id = transport.getId();
            this.type = transport.getType();
            this.number = transport.getNumber();
            this.enabled = transport.isEnabled();
            this.minPosition = transport.getMinPosition();
            this.maxPosition = transport.getMaxPosition();
            this.position = transport.getPosition();
        }
    }

    /**
     * A container as the player shows it. The constructor fills only what the container itself
     * holds, which is all a remove message needs; PlayerDataFactory fills the rest.
     */
    @Getter
    @Setter
    public static class ContainerInfo {
        /**
         * Id, type and state are final and set from the container. The other fields have setters
         * and stay null or empty until they are set.
         */
        private final int id;
        private final Container.Type type;
        private final Container.State state;
        private Integer position;
        private Float area;
        private String createDate;
        private String owner;
        /**
         * Final, so details are added to this list in place instead of being replaced.
         */
        private final List<DetailInfo> details = new ArrayList<>();
        /**
         * Program fields stay null while the container has no process program with a coating.
         */
        private Integer program;
        private Program.State programState;
        private Long programStart;
        private Long programFinish;
        private Integer programEstimate;
        private String programCoating;
        private String programProcess;
        private List<String> programActions;

        public ContainerInfo(Container container) {
            this.id = container.getId();
            this.type = container.getType();
            this.state = container.getState();
        }
    }

    /**
     * One detail in a container. The id, code and name come from the detail, and the amount is its
     * count in that container.
     */
    @Getter
    public static class DetailInfo {
        private final int id;
        private final String code;
        private final String name;
        private final int amount;

        public DetailInfo(ContainerDetail containerDetail) {
            this.id = containerDetail.getDetail().getId();
            this.code = containerDetail.getDetail().getCode();
            this.name = containerDetail.getDetail().getName();
            this.amount = containerDetail.getAmount();
        }
    }
}
