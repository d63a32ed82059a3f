/*
 * One withdrawal record: id, amount as a string, account holder, bank name, account number,
 * mobile, date and a state number.
 */
package cn.zh.data;

/**
 * 提现记录
 */
public class RedEnvelopeGetMoney {

	public long m_ulGetMoneyID;
	public String m_szGetMoney = "";
	public String m_szBankAccountHolder = "";
	public String m_szBankName = "";
	public String m_szBankNumber = "";
	public String m_szMobile = "";
	public long m_ulEnchashmentDate;
	public long m_ulState;

	public RedEnvelopeGetMoney() {
	}
}
