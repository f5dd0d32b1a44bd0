/*
 * One directory user as a Serializable bean. equals and hashCode compare department, name, English
 * name, both phone fields and mail. Portrait, portrait time, search name and cookie are left out,
 * so a user whose photo state changes still equals its earlier copy.
 */
package com.talmelia.mobileoa.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * 通讯录中的一个用户，整个列表序列化保存在 user.txt 中
 */
public class User implements Serializable {

	/**
	 * A fixed version id; a stored list reads back only while the class's id matches it.
	 */
	private static final long serialVersionUID = 1L;

	private String username;
	private String englishName;
	private String searEname;
	private String dept;
	private String cellphone;
	private String phonnumber;
	private String mailadd;
	private String portrait;
	/**
	 * Time stamp kept alongside the portrait, outside equality.
	 */
	private long portraitTime;
	private String cookie;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEnglishName() {
		return englishName;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public String getSearEname() {
		return searEname;
	}

	// 英文名去掉空格后用于字母搜索
	public void setSearEname() {
		// Takes no argument, so it must run after setEnglishName; a null English name leaves it
		// null. Example: "Chen Guohua" becomes "ChenGuohua".
		this.searEname = englishName == null ? null : englishName.replace(" ", "");
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getCellphone() {
		return cellphone;
	}

	public void setCellphone(String cellphone) {
		this.cellphone = cellphone;
	}

	public void setPhonnumber(String phonnumber) {
		this.phonnumber = phonnumber;
	}

	public String getMailadd() {
		return mailadd;
	}

	public void setMailadd(String mailadd) {
		this.mailadd = mailadd;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public long getPortraitTime() {
		return portraitTime;
	}

	public void setPortraitTime(long portraitTime) {
		this.portraitTime = portraitTime;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so null is never equal.
		if (!(o instanceof User)) {
			return false;
		}
		User u = (User) o;
		// Objects.equals lets two null fields match each other.
		return Objects.equals(dept, u.dept) && Objects.equals(username, u.username)
				&& Objects.equals(englishName, u.englishName) && Objects.equals(cellphone, u.cellphone)
				&& Objects.equals(phonnumber, u.phonnumber) && Objects.equals(mailadd, u.mailadd);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dept, username, englishName, cellphone, phonnumber, mailadd);
	}
}
