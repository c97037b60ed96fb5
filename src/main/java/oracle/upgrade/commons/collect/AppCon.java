/*
 * Groups one application root container with the containers added beneath it. add sorts each one
 * into the root-clone list or the plain PDB list by that container's own flags. The root is fixed
 * at construction, and the getters hand out the lists themselves rather than copies.
 */
package oracle.upgrade.commons.collect;

import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.commons.pojos.Container;

public class AppCon {
  private final Container appRoot;
  private final List<Container> appPDBs = new ArrayList<>();
  private final List<Container> appPdbRootClones = new ArrayList<>();

  public AppCon(final Container appRoot) {
    this.appRoot = appRoot;
  }

  public void add(final Container container) {
    // Rejects an application root that has no application root container ID; an application root
    // that does carry such an ID passes and is sorted like any other container.
    if (container.isApplicationRoot() && !container.getApplicationRootConID().isPresent()) {
      throw new IllegalArgumentException(container.getName() + " is application root");
    }
    if (container.isApplicationRootClone()) {
      appPdbRootClones.add(container);
    } else {
      appPDBs.add(container);
    }
  }

  public Container getAppRoot() {
    return appRoot;
  }

  public List<Container> getAppPdbs() {
    return appPDBs;
  }

  public List<Container> getAppPdbRootClones() {
    return appPdbRootClones;
  }

  @Override
  public String toString() {
    return "AppCon {appRoot [" + appRoot + "] appPDBs " + appPDBs + " appPdbRootClones " + appPdbRootClones + "}";
  }
}
