/*
 * Bundles the input for one program generation run: a reference date, a boxed calculation-time
 * limit that may be null, an integer-to-integer map of transport positions, reservations that
 * already exist, and the process graphs of the containers. It is a plain mutable holder with no
 * checks, so any field stays null until its setter is called.
 */
package com.dorsalin.sb2.pg;

import com.dorsalin.sb2.entity.program.ContainerProcessGraph;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramGeneratorRequest {
	private Date date;
	private Long maxCalculationTime;
	private Map<Integer, Integer> transportPositions;
	private ResourceReservationMap baseReservations;
	private List<ContainerProcessGraph> graphs;

	public Date getDate() {
		return date;
	}

	public Long getMaxCalculationTime() {
		return maxCalculationTime;
	}

	public Map<Integer, Integer> getTransportPositions() {
		return transportPositions;
	}

	public ResourceReservationMap getBaseReservations() {
		return baseReservations;
	}

	public List<ContainerProcessGraph> getGraphs() {
		return graphs;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setMaxCalculationTime(Long maxCalculationTime) {
		this.maxCalculationTime = maxCalculationTime;
	}

	public void setTransportPositions(Map<Integer, Integer> transportPositions) {
		this.transportPositions = transportPositions;
	}

	public void setBaseReservations(ResourceReservationMap baseReservations) {
		this.baseReservations = baseReservations;
	}

	public void setGraphs(List<ContainerProcessGraph> graphs) {
		this.graphs = graphs;
	}
}
