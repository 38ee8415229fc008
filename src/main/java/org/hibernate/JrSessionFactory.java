/*
 * Contract for a session factory that receives an up-to-date checker, a builder and an optional
 * listener, and keeps the entity manager factories tied to it; HibernateWrapper.wrap sets the
 * first three in that order.
 */
package org.hibernate;

import java.util.Collection;

import org.zeroturnaround.javarebel.hibernate.Builder;
import org.zeroturnaround.javarebel.hibernate.JrEntityManagerFactory;
import org.zeroturnaround.javarebel.hibernate.JrSessionFactoryListener;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;

/**
 * Interface to hide any changes to the actual SessionFactory.
 * Implemented by CBPs.
 */
public interface JrSessionFactory {

    void setUpToDate(UpdateChecker upToDate);

    void setBuilder(Builder builder);
    
    void setListener(JrSessionFactoryListener listener);

    void addEntityManagerFactory(JrEntityManagerFactory jrEntityManagerFactory);

    Collection<JrEntityManagerFactory> getEntityManagerFactories();
}
