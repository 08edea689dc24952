/*
 * Republishes each Spring Cloud environment change as one ActionConfigEvent, with keys sorted.
 */
package com.purgeteam.dynamic.config.starter.event;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;

/**
 * Stand-in for the dynamic config starter's publisher: on each EnvironmentChangeEvent, publishes
 * one ActionConfigEvent describing the changed keys and their values.
 */
public class ActionConfigEventPublisher {
  private final Environment environment;
  private final ApplicationEventPublisher publisher;

  public ActionConfigEventPublisher(final Environment environment, final ApplicationEventPublisher publisher) {
    this.environment = environment;
    this.publisher = publisher;
  }

  @EventListener
  public void onEnvironmentChange(final EnvironmentChangeEvent event) {
    Map<String, Object> changed = new TreeMap<>();
    for (String key : event.getKeys()) changed.put(key, environment.getProperty(key));
    publisher.publishEvent(new ActionConfigEvent(event.getSource(), "Config changed: " + changed, changed));
  }
}
