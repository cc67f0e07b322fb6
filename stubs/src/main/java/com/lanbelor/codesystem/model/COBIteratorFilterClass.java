// Stand-in for the host framework's filter that picks configuration objects by class.
package com.lanbelor.codesystem.model;

public record COBIteratorFilterClass(Class<?> type) {
}
