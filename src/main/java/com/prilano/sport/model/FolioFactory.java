/*
 * Builds Folio, Article, OtherFolioPart, Section and Subscription objects, each in the same three
 * steps: construct, inject fields from the application ObjectGraph, then call postConstruct.
 * Injection runs before postConstruct so that postConstruct sees the injected fields. The graph
 * itself arrives by field injection, so a FolioFactory built without injection has a null graph
 * and every create method fails. Each call returns a new object.
 */
package com.prilano.sport.model;

import com.prilano.sport.model.vo.ArticleDescriptor;
import com.prilano.sport.model.vo.FolioDescriptor;
import com.prilano.sport.model.vo.SectionDescriptor;
import com.prilano.sport.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates model objects, injects their dependencies and post-constructs them
 *
 */
@Singleton
public class FolioFactory {
	@Inject
	ObjectGraph applicationGraph;

	@Inject
	public FolioFactory() {
	}
	
	public Folio createFolio(FolioDescriptor folioDescriptor) {
		// The folio receives this factory, while the child parts below receive their parent folio
		// instead.
		Folio folio = new Folio(folioDescriptor, this);
		applicationGraph.inject(folio);
		folio.postConstruct();
		return folio;
	}
	
	public Article createArticle(ArticleDescriptor articleDescriptor, Folio folio) {
		Article article = new Article(articleDescriptor, folio);
		applicationGraph.inject(article);
		article.postConstruct();

		return article;
	}
	
	public OtherFolioPart createOtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio) {
		OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor, folio);
		applicationGraph.inject(otherFolioPart);
		otherFolioPart.postConstruct();

		return otherFolioPart;
	}

	public Section createSection(SectionDescriptor sectionDescriptor, Folio folio) {
		Section section = new Section(sectionDescriptor, folio);
		applicationGraph.inject(section);
		section.postConstruct();

		return section;
	}
	
	public Subscription createSubscription(Receipt receipt) {
		Subscription subscription = new Subscription(receipt);
		applicationGraph.inject(subscription);
		subscription.postConstruct();

		return subscription;
	}
}
