package com.purgeteam.dynamic.config.starter.event;

import java.util.Map;

import org.springframework.context.ApplicationEvent;

/** Stand-in for the dynamic config starter's event: the changed keys and their new values. */
public class ActionConfigEvent extends ApplicationEvent {
  private final String eventDesc;
  private final Map<String, Object> propertyMap;

  public ActionConfigEvent(final Object source, final String eventDesc, final Map<String, Object> propertyMap) {
    super(source);
    this.eventDesc = eventDesc;
    this.propertyMap = propertyMap;
  }

  public String getEventDesc() {
    return eventDesc;
  }

  public Map<String, Object> getPropertyMap() {
    return propertyMap;
  }
}
