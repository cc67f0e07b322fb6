// Stand-in for the host framework's handler configuration: its attributes and the configuration objects its filter finds.
package com.lanbelor.susi.core.service.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SusiHandler {

  private final String name;
  private final Map<String, String> attributes;
  private final Map<String, Object> objects;

  public SusiHandler(String name, Map<String, String> attributes, Map<String, Object> objects) {
    this.name = name;
    this.attributes = attributes;
    this.objects = objects;
  }

  public String getAttrVal(String name) {
    return attributes.get(name);
  }

  public String getAttrVal(String name, String defaultValue) {
    return attributes.getOrDefault(name, defaultValue);
  }

  public String getAttrValNotNull(String name) throws CodeSystemException {
    if (getAttrVal(name) == null)
      throw new CodeSystemException(name + " should be defined in the Handler " + this.name + ".");
    return getAttrVal(name);
  }

  public List<String> getAttrValStrgList(String name, String defaultCommaList) {
    String value = getAttrVal(name, defaultCommaList);
    return value == null ? null : Arrays.asList(value.trim().split("\\s*,\\s*"));
  }

  public String buildCfgHierarchyInfo() {
    return name;
  }

  public SusiHandler filter() {
    return this;
  }

  public Object resolveHierarchical(String name) {
    return objects.get(name);
  }

  public Object findObject(COBIteratorFilterClass filter, boolean recursive, boolean required) {
    return objects.values().stream().filter(filter.type()::isInstance).findFirst().orElse(null);
  }

  public Domain domain(String name) {
    return (Domain) objects.get(name);
  }

  public record Domain(String domain) {
  }
}
