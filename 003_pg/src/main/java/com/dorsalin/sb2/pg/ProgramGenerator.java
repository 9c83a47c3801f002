/*
 * Generates a program response from a request, using adjustable Properties whose defaults are set
 * below.
 */
package com.dorsalin.sb2.pg;

import lombok.Getter;
import lombok.Setter;

public interface ProgramGenerator {
	ProgramGeneratorResponse generate(ProgramGeneratorRequest request);
	
	Properties getProperties();
	void setProperties(Properties properties);

	@Getter
	@Setter
	static class Properties {
		private int timeQuantum = 100;
		
		private int checkDestinationTimeDelta = 3;
		private int destinationNotifyTime = 300;
	}
	
}
