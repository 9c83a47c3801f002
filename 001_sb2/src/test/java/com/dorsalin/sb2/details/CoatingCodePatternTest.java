package com.dorsalin.sb2.details;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorsalin.sb2.entity.device.PositionType;
import com.dorsalin.sb2.entity.process.Process;
import com.dorsalin.sb2.entity.process.ProcessAction;
import com.dorsalin.sb2.entity.process.RectifierProfile;
import com.dorsalin.sb2.support.CoatingCodePattern;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CoatingCodePatternTest {

    /**
     * One action per code: "*" at the end marks a dynamic layer (current profile, no minimum duration),
     * null a position type without a coating code.
     */
    private static Process process(String... codes) {
        Process process = Process.create("p");
        RectifierProfile current = RectifierProfile.create();
        current.setType(RectifierProfile.Type.CURRENT);
        process.setActions(Arrays.stream(codes).map(code -> {
            ProcessAction action = ProcessAction.create(process);
            PositionType type = PositionType.create("t", null, null);
            boolean dynamic = code != null && code.endsWith("*");
            type.setCoatingCode(dynamic ? code.substring(0, code.length() - 1) : code);
            action.setPositionType(type);
            if (dynamic) {
                action.setRectifierProfile(current);
            } else {
                action.setMinDuration(10);
            }
            return action;
        }).toList());
        return process;
    }

    @Test
    void patternTakesCoatingCodesOfTheProcessLayers() {
        // Static layers give their code, dynamic ones a placeholder; no code is skipped, a dash keeps only
        // the placeholder, and numbers count the static parts too.
        assertEquals("Н.Ц{1}", CoatingCodePattern.create(process("Н", null, "Ц*")).getPattern());
        assertEquals("Н.{1}.Х{2}", CoatingCodePattern.create(process("Н", "-*", "-", "Х*")).getPattern());
        assertEquals("", CoatingCodePattern.create(null).getPattern());

        CoatingCodePattern pattern = CoatingCodePattern.create(process("М*", "Н", "Х*"));
        assertEquals("М{0}.Н.Х{2}", pattern.getPattern());
        assertEquals("М9.Н.Х3", pattern.format(List.of(9, 3)));
        assertEquals("М9.Н.Х{2}", pattern.format(List.of(9)));
        assertEquals("Н", CoatingCodePattern.create(process("Н")).format(List.of(4)));
    }
}
