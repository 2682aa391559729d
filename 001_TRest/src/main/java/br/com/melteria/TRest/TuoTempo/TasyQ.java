/*
 * Static methods that each return a String, most of them given request data as a JSONObject and a
 * few given no arguments. The class has no fields, so calls share no state. Four composite
 * methods, for availabilities, activities, appointments and update slots, build their result by
 * calling numbered part methods in ascending order and joining the returned strings with plain
 * concatenation. Each composite passes the same jData object unchanged to every part, and any
 * spacing or separator between parts has to come from the parts themselves.
 */
package br.com.melteria.TRest.TuoTempo;

import org.json.JSONObject;

public class TasyQ {

	public static String getAppointmentSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	
	public static String getAvailabilities_1SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getAvailabilities_2SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getAvailabilities_3SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getAvailabilities_4SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	/**
	 * Java evaluates the + operands left to right, so parts 1 to 4 run in that order. If a part
	 * throws, the later parts are not called and the exception reaches the caller with no partial
	 * string. A part that returned null would show up as the text null inside the result, because
	 * string concatenation converts null that way.
	 */
	public static String getAvailabilitiesSQL(JSONObject jData) {
		return getAvailabilities_1SQL(jData)+getAvailabilities_2SQL(jData)+getAvailabilities_3SQL(jData)+getAvailabilities_4SQL(jData);
	}

	public static String getActivities_1SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getActivities_2SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getActivities_3SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	/**
	 * Calls parts 1, 2 and 3 in that order and joins them with no separator. As with the
	 * availabilities composite, an exception in an earlier part stops the later ones from running,
	 * and the exception passes up to the caller.
	 */
	public static String getActivitiesSQL(JSONObject jData) {
		return getActivities_1SQL(jData)+getActivities_2SQL(jData)+getActivities_3SQL(jData);
	}

	public static String getInsurancesSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getLocationsSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getResourcesSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getUsersSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getReferalDoctorsSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getAppointments_1SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getAppointments_2SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	/**
	 * Joins exactly two parts, 1 then 2, both given the same jData. For example, parts returning
	 * "A" and "B" give "AB" with no space between them, so the boundary text must be supplied by
	 * the parts.
	 */
	public static String getAppointmentsSQL(JSONObject jData) {
		return getAppointments_1SQL(jData)+getAppointments_2SQL(jData);
	}

	public static String getMultiAppointmentSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getEpisodeDocumentsSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getEpisodesSQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	/**
	 * This method and the ones that follow it up to the end of the class take no parameters, so
	 * their result cannot depend on the caller's request data.
	 */
	public static String getIETipoConvenioSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getPriceCSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getPriceESQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getUpdateSlots_1SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getUpdateSlots_2SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getUpdateSlots_3SQL(JSONObject jData) {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	/**
	 * Runs update-slot parts 1, 2 and 3 left to right and concatenates their results. Because all
	 * three receive the same jData, a change to how one part reads that object can shift the
	 * combined text without any change here.
	 */
	public static String getUpdateSlotsSQL(JSONObject jData) {
		return getUpdateSlots_1SQL(jData)+getUpdateSlots_2SQL(jData)+getUpdateSlots_3SQL(jData);
	}

	public static String getConsistirTurnoConvenioSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getConsistirProcConvenioSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getConsistirTurnoCSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getConsistirTurnoESQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}

	public static String getNotifyPaymentADDSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}
	
	public static String getNotifyPaymentCANCELSQL() {
		throw new Error("Unresolved compilation problem: \n\tThe method getSQL() is undefined for the type Tasy\n");
	}



}
