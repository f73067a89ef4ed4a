// Stand-in for the product's UserBean (see README): a user (entity person, as the hbean Person),
// with the code of the OrgUnit it was inserted in and its type.
package com.jaldefen.profilemanager.common.bean;

import com.jaldefen.pm.dao.db.Table;
import com.jaldefen.pm.web.bean.AbstractBean;

import java.util.Date;

@Table("person")
public class UserBean extends AbstractBean {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String surname;
	private String sex;
	private String email;
	private String phoneNumber;
	private String dn;
	private String codfisc;
	private Date dateOfBirth;
	private String placeOfBirth;
	private String address;
	private String locality;
	private String nation;
	private String country;
	private String zipcode;
	private String password;
	private Long persontype_id;
	private String persontype_name;
	private String organizationalunit_code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getCodfisc() {
		return codfisc;
	}

	public void setCodfisc(String codfisc) {
		this.codfisc = codfisc;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Long getPersontype_id() {
		return persontype_id;
	}

	public void setPersontype_id(Long persontype_id) {
		this.persontype_id = persontype_id;
	}

	public String getPersontype_name() {
		return persontype_name;
	}

	public void setPersontype_name(String persontype_name) {
		this.persontype_name = persontype_name;
	}

	public String getOrganizationalunit_code() {
		return organizationalunit_code;
	}

	public void setOrganizationalunit_code(String organizationalunit_code) {
		this.organizationalunit_code = organizationalunit_code;
	}
}
