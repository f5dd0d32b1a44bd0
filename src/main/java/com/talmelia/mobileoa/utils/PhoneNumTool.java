/*
 * Normalises phone numbers. disposePhoneNum removes the +86 country code and every character
 * outside +-0123456789, keeps landline formats intact and trims other numbers. isMoblePhoneNumber
 * then tests the normalised result.
 */
package com.talmelia.mobileoa.utils;

/**
 * 电话号码处理静态类
 */
public class PhoneNumTool {
	public static final String phoneNumber = "+-0123456789" ;
	/**
	 * 座机电话号码的正则表达式，保留'-'号
	 */
	public static final String phoneNumberReg = "^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$" ;
	/**
	 * 剔除电话号码中除了 +-0123456789 以外的其他字符
	 * @param bscsPhoneNum 待处理的字符
	 * @return 标准的手机号码
	 */
	public static String disposePhoneNum(String bscsPhoneNum){
		String countryCode = "+86";
		bscsPhoneNum = bscsPhoneNum.replace(countryCode, "");//去掉国家码
		for (int j = 0; j < bscsPhoneNum.length(); j++) {
			char c = bscsPhoneNum.charAt(j);
			if(-1 == phoneNumber.indexOf(c)){
				bscsPhoneNum = bscsPhoneNum.replace(c+"", "");
				// 删除后当前位置是下一个字符，需要重新检查
				j--;
			}
		}
		
		//手机有点小区域的号码也是剔除'-',然后截取
		if(!bscsPhoneNum.matches(phoneNumberReg)){//匹配座机,如果是就不处理
			// Example: "+86 138-0013-8000" becomes "138-0013-8000", fails the landline pattern,
			// loses its dashes and stays at 11 digits as "13800138000". By contrast,
			// "010-62345678" matches the pattern and is returned unchanged.
			bscsPhoneNum = bscsPhoneNum.replace("-", "");
			if(bscsPhoneNum.startsWith("1")){
				if(bscsPhoneNum.length()>11){
					bscsPhoneNum = bscsPhoneNum.substring(0, 11);
				}
			}else{
				if(bscsPhoneNum.length()>12){
					bscsPhoneNum = bscsPhoneNum.substring(0, 12);
				}
			}
		}
		return bscsPhoneNum;
	}

	/**
	 * 需要处理过的号码传入 判断是否为手机号码，手机号码只考虑是11位的
	 * @param bscsPhoneNum 待判断手机号码
	 * @return true 是手机号码，false 不是手机号码
	 */
	public static Boolean isMoblePhoneNumber(String bscsPhoneNum){
		// Checks only the leading 1 and the length, so it relies on disposePhoneNum having already
		// removed other characters.
		return (bscsPhoneNum.startsWith("1") && bscsPhoneNum.length() == 11) ? true : false;
	}
	
}
