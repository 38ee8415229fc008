/*
 * Entity without annotations, mapped through the Person.hbm.xml resource. Its email field can
 * exist on the class while the mapping leaves it out.
 */
package test.model;

import java.util.HashSet;
import java.util.Set;

public class Person {
  private Long id;
  private String name;
  private String email;
  /**
   * Starts as an empty set, so a new Person can take nicknames before its first save.
   */
  private Set<String> nicknames = new HashSet<String>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Set<String> getNicknames() {
    return nicknames;
  }

  public void setNicknames(Set<String> nicknames) {
    this.nicknames = nicknames;
  }
}
