package com.garlalix.defaultapp.dto;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentResourceItem implements Cloneable{

	public String fileUrl;
	public String fileSize;
	public String catId;
	public String artId;
	public String createdTime;
	public String updatedTime;
	public String filePath;
	public ArrayList articlesIds = new ArrayList();
	public String status;
	public ConcurrentHashMap<String, DocumentResourceItem> documentResourceItemHashMap;

	@Override
	public String toString() {
		return " fileUrl : " + fileUrl + " catId : " + catId + " artId : " + artId + " fileSize : " + fileSize
				+ " createdTime : " + createdTime + " filePath : " + filePath + " status : " + status;
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		DocumentResourceItem documentItem = new DocumentResourceItem();
		documentItem.fileUrl = fileUrl;
		documentItem.catId = catId;
		documentItem.artId = artId;
		documentItem.createdTime = createdTime;
		documentItem.updatedTime = updatedTime;
		documentItem.filePath = filePath;
		documentItem.status = status;
		
		return documentItem;
	}
}
