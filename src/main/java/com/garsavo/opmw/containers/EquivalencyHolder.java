package com.garsavo.opmw.containers;

import java.util.List;

/**
 * Adds a list of equivalencies to a GenericAssignment.
 */
public interface EquivalencyHolder extends GenericAssignment {

    public List<Equivalency> getEquivalencies();

    public void setEquivalencies(List<Equivalency> equivalencies);
}
