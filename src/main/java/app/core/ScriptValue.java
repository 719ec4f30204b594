/*
 * Contract for script runtime values: conversion to string, number and boolean, invoking named
 * methods with a scope and arguments, iteration and inversion, plus shared constants for
 * undefined, null, control signals, booleans and the empty string.
 */
package app.core;

import java.util.Iterator;
import java.util.List;

public interface ScriptValue {

  ScriptValue UNDEFINED = new UndefinedValue();
  ScriptValue NULL = new NullValue();
  ScriptValue CONTINUE = new ControlValue("continue");
  ScriptValue BREAK = new ControlValue("break");
  ScriptValue RETURN = new ControlValue("return");

  ScriptValue TRUE = new BooleanValue(true), FALSE = new BooleanValue(false);
  ScriptValue EMPTY_STRING = new StringValue("");

  String stringValue();

  Double numberValue();

  Boolean booleanValue();

  ScriptValue invoke(String methodName, ScriptScope scope, List args);

  // enumerator access
  Iterator iterator();

  ScriptValue invert();
}
