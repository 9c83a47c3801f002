/*
 * Renders the dashboard page. Its model gets position and transport select lists, loading and
 * unloading settings, allowed densities and per-type container weight limits, all read from the
 * injected services on every request.
 */
package com.dorsalin.sb2.controllers;

import com.dorsalin.sb2.entity.detail.Container;
import com.dorsalin.sb2.service.SystemPropertiesService;
import com.dorsalin.sb2.service.positions.PositionService;
import com.dorsalin.sb2.service.positions.TransportService;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.TreeMap;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@NavigationSection("dashboard")
public class DashboardController extends ControllerTemplate {
	private final PositionService positionService;
	private final TransportService transportService;
	private final SystemPropertiesService systemPropertiesService;

	@RequestMapping("/")
	public String showDashboard(Model model) {
		model.addAttribute("positionNames", positionService.listAsSelect());
		model.addAttribute("transportNames", transportService.listAsSelect());
		// Properties are fetched once and reused for all the values below.
		var properties = systemPropertiesService.getProperties();
		model.addAttribute("ptLoading", properties.getPtLoading());
		model.addAttribute("ptUnloading", properties.getPtUnloading());
		model.addAttribute("allowedDensities", properties.getCurrentDensities());
		// A TreeMap keyed by the enum keeps entries in Container.Type declaration order. A null
		// limit leaves that type out rather than storing null, so with only a cylinder limit of
		// 500 the map holds just CYLINDER=500.
		var maxWeights = new TreeMap<Container.Type, Float>();
		Optional.ofNullable(properties.getCylinderLoadMaxKg()).ifPresent(v -> maxWeights.put(Container.Type.CYLINDER, v));
		Optional.ofNullable(properties.getSuspensionLoadMaxKg()).ifPresent(v -> maxWeights.put(Container.Type.SUSPENSION, v));
		model.addAttribute("containerWeightLimits", maxWeights);
		return "dashboard";
	}

	@Inject
	public DashboardController(
			final PositionService positionService,
			final TransportService transportService,
			final SystemPropertiesService systemPropertiesService
	) {
		this.positionService = positionService;
		this.transportService = transportService;
		this.systemPropertiesService = systemPropertiesService;
	}
}
