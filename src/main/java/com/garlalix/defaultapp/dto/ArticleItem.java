package com.garlalix.defaultapp.dto;

public class ArticleItem {
	public String item_id;
	public String article_tmpl;
	public String articles_tmpl;
}
