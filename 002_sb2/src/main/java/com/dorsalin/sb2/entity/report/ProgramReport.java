/*
 * Flat summary of one program for a container report, with the process and coating codes read
 * through the program's coating.
 */
package com.dorsalin.sb2.entity.report;

import com.dorsalin.sb2.entity.detail.Coating;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.program.Program;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProgramReport {
    /**
     * Field order is the parameter order of the all-args constructor used by create, so swapping
     * two of the String fields would silently swap their values.
     */
    private int id;
    private String processCode;
    private String processName;
    private String coatingCode;
    private Integer estimateDuration;

    /**
     * The process code and name come from the coating's process, not from Program.process. With no
     * coating, all three codes come out null. A coating without a process still yields its
     * coatingCode. estimateDuration is passed through unchanged.
     */
    public static ProgramReport create(Program p, Integer estimateDuration){
        Optional<Coating> coating = Optional.ofNullable(p.getCoating());
        return new ProgramReport(p.getId(),
                coating.map(Coating::getProcess).map(Process::getCode).orElse(null),
                coating.map(Coating::getProcess).map(Process::getName).orElse(null),
                coating.map(Coating::getCode).orElse(null),estimateDuration);
    }
}
