package com.purgeteam.dynamic.config.starter.annotation;

import com.purgeteam.dynamic.config.starter.event.ActionConfigEventPublisher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Stand-in for the dynamic config starter's switch: turns Spring Cloud's EnvironmentChangeEvent
 * into an ActionConfigEvent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(ActionConfigEventPublisher.class)
public @interface EnableDynamicConfigEvent {}
