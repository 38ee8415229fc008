/*
 * Annotated entity with a generated id, a title and the named query Item.all; the tests touch its
 * class file to trigger rebuilds.
 */
package test.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;

@Entity
@NamedQuery(name = "Item.all", query = "from Item")
public class Item {
  @Id
  @GeneratedValue
  private Long id;

  private String title;

  public Long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
