package br.com.melteria.TRest.API;

import br.com.melteria.TRest.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static validators, one per request field. Each reads one key from jData and returns a result
 * object. The result always holds "Input". It holds "Value" (or "Not Set") in most validators. Any
 * failure sets "Error" to the string "true" plus a numbered "Error.N" entry. The numbers used
 * here: 1 characters, 2 format, 3 missing, 4 date, 5 missing companion field, 6 time, 7 value or
 * expiry, 8 Base64, 99 JSON failure.
 */
public class TasyV {

	/**
	 * Accepts digits only. Example: "123" passes, "12A" gets Error.1.
	 */
	public static JSONObject checkLocation_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "location_lid";
		// optString yields "" for an absent key, so absent and empty values both take the Not Set
		// branch.
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			// Everything the validator accepts is stripped out below. Whatever is left over is by
			// definition an invalid character, so an empty remainder means the value passed.
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );

		}

		return JsonObjValidateFilters;
	}


	/**
	 * Expects two numeric parts joined by one underscore. Example: "12_34" yields aux_cd_convenio
	 * "12" and aux_cd_plano "34" under "newData".
	 */
	public static JSONObject checkInsurance_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject JsonObjNewData = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "insurance_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e sublinhados do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				// Underscores are removed after digits so that only separators and digits count as
				// valid. The split below then enforces the part count.
				aux_filter = aux_filter.replaceAll( "_", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					// String.split drops trailing empty parts. So "12_" gives one part and fails
					// as Invalid Format. "_34" gives two parts with an empty first part and is
					// accepted.
					String[] aux_insurance_lid = aux_filter_value.split("_");

					// Exactly one underscore is allowed. "1_2_3" has three parts and gets Error.2.
					if ( aux_insurance_lid.length == 2 ) {
						JsonObjNewData.put("aux_cd_convenio", aux_insurance_lid[0] );
						JsonObjNewData.put("aux_cd_plano", aux_insurance_lid[1] );
						// newData is attached only when the format check succeeds, so callers must
						// check "Error" before reading it.
						JsonObjValidateFilters.put( "newData" , JsonObjNewData );	
					} else {
						JsonObjValidateFilters.put( "Error.2" , "Invalid Format" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}

			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Accepts uppercase letters, digits and underscores, in two parts. Example: "R_15" gives
	 * aux_tp_resource "R" and aux_cd_resource "15".
	 */
	public static JSONObject checkResource_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject JsonObjNewData = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "resource_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo letras maiusculas, números e sublinhados do valor
				aux_filter = aux_filter_value.replaceAll( "[A-Z]", "" );
				aux_filter = aux_filter.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "_", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					// The part count is checked only after the characters pass, so one result
					// never carries both Error.1 and Error.2.
					String[] aux_resource_lid = aux_filter_value.split("_");
					//Monta o newData com o tipo e o código do recurso
					if ( aux_resource_lid.length == 2 ) {
						JsonObjNewData.put("aux_tp_resource", aux_resource_lid[0] );
						JsonObjNewData.put("aux_cd_resource", aux_resource_lid[1] );
						JsonObjValidateFilters.put( "newData" , JsonObjNewData );	
					} else {
						JsonObjValidateFilters.put( "Error.2" , "Invalid Format" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}

			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Accepts digits only, the same rule as checkLocation_lid.
	 */
	public static JSONObject checkUser_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Accepts digits, uppercase letters, hyphens and dots in any order and length. No checksum or
	 * length is verified here.
	 */
	public static JSONObject checkUser_id_number( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_id_number";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "[A-Z]+", "" ); //todas letras maiusculas
				aux_filter = aux_filter.replaceAll( "\\-", "" ); //todos os hifens
				aux_filter = aux_filter.replaceAll( "\\.", "" ); //todos os pontos

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Accepts digits, hyphens and dots. Unlike checkUser_id_number, letters are rejected.
	 */
	public static JSONObject checkUser_rg_number( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_rg_number";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\-", "" ); //todos os hifens
				aux_filter = aux_filter.replaceAll( "\\.", "" ); //todos os pontos

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Accepts Latin letters, including the accented ranges of Latin-1, plus plain spaces.
	 * Apostrophes and hyphens in names fail with Error.1.
	 */
	public static JSONObject checkUser_first_name( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_first_name";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo as letras do valor
				aux_filter = aux_filter_value.replaceAll( "[A-Za-zÀ-ÖØ-öø-ÿ]+", "" ); //todas as letras do alfabeto, incluindo as acentuadas
				aux_filter = aux_filter.replaceAll( "\\ ", "" ); //todos os espaços

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Same rule as checkUser_first_name, applied to user_second_name.
	 */
	public static JSONObject checkUser_second_name( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_second_name";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo as letras do valor
				aux_filter = aux_filter_value.replaceAll( "[A-Za-zÀ-ÖØ-öø-ÿ]+", "" ); //todas as letras do alfabeto, incluindo as acentuadas
				aux_filter = aux_filter.replaceAll( "\\ ", "" ); //todos os espaços

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The character filter runs first so that only digits and slashes reach the date check. The
	 * full format check is left to Tools.isDateValid with "dd/MM/yyyy".
	 */
	public static JSONObject checkUser_date_of_birth( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_date_of_birth";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Reads "referal_lid" and accepts digits only.
	 */
	public static JSONObject checkReferal_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "referal_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Reads the key "id_number", not a referal-prefixed key, so it shares its input with any other
	 * validator of that key.
	 */
	public static JSONObject checkReferal_id_number( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "id_number";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Reads the key "first_name" and applies the same letter-and-space rule as
	 * checkUser_first_name.
	 */
	public static JSONObject checkReferal_first_name( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "first_name";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo as letras do valor
				aux_filter = aux_filter_value.replaceAll( "[A-Za-zÀ-ÖØ-öø-ÿ]+", "" ); //todas as letras do alfabeto, incluindo as acentuadas
				aux_filter = aux_filter.replaceAll( "\\ ", "" ); //todos os espaços

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Three accepted shapes, chosen by the first part. "P_proc_origem" has 3 parts. "I_proc" has 2
	 * parts. A single part with no underscore is a consulta. Anything else gets Error.2.
	 */
	public static JSONObject checkActivity_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject JsonObjNewData = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "activity_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros		
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		//Verifica se o campo nao esta nulo
		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				// Uppercase letters, digits, underscore, hyphen and dot are allowed. The character
				// check below does not stop the split, so one result can carry both Error.1 and
				// Error.2.
				aux_filter = aux_filter_value.replaceAll( "[A-Z]", "" );
				aux_filter = aux_filter.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\_", "" );
				aux_filter = aux_filter.replaceAll( "\\-", "" );
				aux_filter = aux_filter.replaceAll( "\\.", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//verifica se não contem caracteres invalidos
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Prepara o array de atividades
				String[] aux_activity_lid = aux_filter_value.split("_");

				//Agenda de Procedimento
				if ( aux_activity_lid[0].equals("P") && aux_activity_lid.length == 3 ) {
					//Montando o newData
					JsonObjNewData.put( "aux_activity_tipo", aux_activity_lid[0] );
					JsonObjNewData.put( "aux_activity_proc", aux_activity_lid[1] );
					JsonObjNewData.put( "aux_activity_origem", aux_activity_lid[2] );
					JsonObjValidateFilters.put( "newData" , JsonObjNewData );

					//Agenda internar
				} else if ( aux_activity_lid[0].equals("I") && aux_activity_lid.length == 2 ) {
					//Montando o newData
					JsonObjNewData.put( "aux_activity_tipo", aux_activity_lid[0] );
					JsonObjNewData.put( "aux_activity_proc_int", aux_activity_lid[1] );
					JsonObjValidateFilters.put( "newData" , JsonObjNewData );

					//Agenda consulta
				} else if ( aux_activity_lid.length == 1 ) {
					//Montando o newData
					JsonObjNewData.put( "aux_activity_consulta", aux_activity_lid[0] );
					JsonObjValidateFilters.put( "newData" , JsonObjNewData );

					//Algo mais
				} else {
					JsonObjValidateFilters.put( "Error.2" , "Invalid Format" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Unlike the other lid validators, this one writes its parsed parts back into the caller's
	 * jData, as aux_app_tipo and aux_app_nr_sequencia. It does not return them in the result.
	 * Callers read them from jData after the call.
	 */
	public static JSONObject checkApp_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "app_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros		
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		//Verifica se o campo nao esta nulo
		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				// The allowed set adds colon and slash to letters, digits, underscore, hyphen and
				// dot. This lets date and time pieces appear inside the parts.
				aux_filter = aux_filter_value.replaceAll( "[A-Z]", "" );
				aux_filter = aux_filter.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\_", "" );
				aux_filter = aux_filter.replaceAll( "\\-", "" );
				aux_filter = aux_filter.replaceAll( "\\.", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//verifica se não contem caracteres invalidos
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Separa as partes do identificador
					String[] aux_app_lid = aux_filter_value.split("_");

					//Agenda Consulta
					if ( aux_app_lid[0].equals("C") && aux_app_lid.length == 3 ) {
						//Grava os dados auxiliares em jData
						jData.put( "aux_app_tipo", aux_app_lid[0] );
						jData.put( "aux_app_nr_sequencia", aux_app_lid[1] );

					//Cancelamento de consulta e cancelamento de exames
					} else if ( (aux_app_lid[0].equals("CC") || 
							aux_app_lid[0].equals("E")) &&
							(aux_app_lid.length == 4 || aux_app_lid.length == 5) ) {

						//Grava os dados auxiliares em jData
						jData.put( "aux_app_tipo", aux_app_lid[0] );
						jData.put( "aux_app_nr_sequencia", aux_app_lid[1] );

					//Algo mais
					} else {
						// jData is left untouched when the format is rejected, so stale aux_app_*
						// keys from an earlier call on the same object stay in place.
						JsonObjValidateFilters.put( "Error.2" , "Invalid Format" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Reads "start_date" in dd/MM/yyyy. checkApp_start_time depends on this same key being
	 * present.
	 */
	public static JSONObject checkApp_start_date( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "start_date";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Besides the dd/MM/yyyy format, the date must lie strictly in the future.
	 */
	public static JSONObject checkApp_insurance_expirity( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "insurance_expirity";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
						//Verifica se o cartão ainda esta válido
					} else {
						try {
							// The parse yields midnight at the start of that day. So on the expiry
							// date itself the current time already compares as equal or later, and
							// the card counts as expired.
							Date expiryDate = new SimpleDateFormat("dd/MM/yyyy").parse( aux_filter_value );
							Date now = new Date();

							// compareTo returns zero or more when now is at or after the expiry
							// instant. Both cases get Error.7 (Expired).
							if ( now.compareTo( expiryDate ) >= 0 ) {
								JsonObjValidateFilters.put( "Error.7" , "Invalid Date ( Expired )" );
								JsonObjValidateFilters.put( "Error" , "true" );
							}
						} catch ( ParseException e ) {
							JsonObjValidateFilters.put( "Error.7" , "Invalid Date ( Error Checking )" );
							JsonObjValidateFilters.put( "Error" , "true" );
						}
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Reads "end_date" in dd/MM/yyyy. checkApp_end_time depends on this same key being present.
	 */
	public static JSONObject checkApp_end_date( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "end_date";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The character, companion-date and time checks run independently, so one result can carry
	 * Error.1, Error.5 and Error.6 together.
	 */
	public static JSONObject checkApp_start_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "start_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Verifica se a data inicial foi informada junto com o horario
				if ( jData.optString( "start_date" ).isEmpty() ) {
					JsonObjValidateFilters.put( "Error" , "true" );
					JsonObjValidateFilters.put( "Error.5" , "Missing Start Date" );

				}

				//Validação formato
				if ( ! Tools.isDateValid( aux_filter_value, "HH:mm" ) ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Mirrors checkApp_start_time. It pairs "end_time" with "end_date".
	 */
	public static JSONObject checkApp_end_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "end_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Verifica se a data final foi informada junto com o horario
				if ( jData.optString( "end_date" ).isEmpty() ) {
					JsonObjValidateFilters.put( "Error" , "true" );
					JsonObjValidateFilters.put( "Error.5" , "Missing End Date" );
				}

				//Validação formato
				if ( ! Tools.isDateValid( aux_filter_value, "HH:mm" ) ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}

	/**
	 * Accepts digits, spaces, hyphens, dots and colons. No date parse is done, so any arrangement
	 * of these characters passes.
	 */
	public static JSONObject checkApp_last_request_timestamp( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "last_request_timestamp";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\ ", "" ); //todos os espaços
				aux_filter = aux_filter.replaceAll( "\\-", "" ); //todos os hifens
				aux_filter = aux_filter.replaceAll( "\\.", "" ); //todos os pontos
				aux_filter = aux_filter.replaceAll( "\\:", "" ); //todos os dois-pontos

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Same dd/MM/yyyy rule as checkApp_start_date, applied to "ava_start_day".
	 */
	public static JSONObject checkAva_start_day( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_start_day";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Same dd/MM/yyyy rule, applied to "ava_end_day".
	 */
	public static JSONObject checkAva_end_day( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_end_day";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e barras do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * HH:mm time with no companion-date requirement, unlike checkApp_start_time.
	 */
	public static JSONObject checkAva_start_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_start_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Validação formato
				if ( !Tools.isDateValid(aux_filter_value,"HH:mm") ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * HH:mm time for "ava_end_time". It is not compared against ava_start_time here.
	 */
	public static JSONObject checkAva_end_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_end_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Validação formato
				if ( ! Tools.isDateValid( aux_filter_value, "HH:mm" ) ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * "ava_min_time" is validated as an HH:mm clock value.
	 */
	public static JSONObject checkAva_min_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_min_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Validação formato
				if ( ! Tools.isDateValid( aux_filter_value, "HH:mm" ) ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * "ava_max_time" is validated as an HH:mm clock value. It is not compared against ava_min_time
	 * here.
	 */
	public static JSONObject checkAva_max_time( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_max_time";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Validação formato
				if ( ! Tools.isDateValid( aux_filter_value, "HH:mm" ) ){
					JsonObjValidateFilters.put( "Error.6", "Invalid Time" );
					JsonObjValidateFilters.put( "Error", "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Colons are accepted as well as digits. So "1:2" passes, and there is no numeric range check.
	 */
	public static JSONObject checkAva_results_number( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ava_results_number";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e dois-pontos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Reports the value under the key "Filter availability_lid" instead of "Value". Parsed parts
	 * go into "newData", not into jData.
	 */
	public static JSONObject checkAvailability_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();
		JSONObject JsonObjNewData = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "availability_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		//Verifica se o campo nao esta nulo
		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {
				//Valor que será validado
				aux_filter_value = jData.get( aux_filter_name ).toString();

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "[A-Z]", "" ); //todas letras maiusculas
				aux_filter = aux_filter.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\_", "" ); //todos os sublinhados
				aux_filter = aux_filter.replaceAll( "\\-", "" ); //todos os hifens
				aux_filter = aux_filter.replaceAll( "\\.", "" ); //todos os pontos
				aux_filter = aux_filter.replaceAll( "\\:", "" ); 
				aux_filter = aux_filter.replaceAll( "\\/", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Filter " + aux_filter_name , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}

				//Separa as partes do identificador
				String[] aux_app_lid = aux_filter_value.split("_");

				//Agenda Consulta
				if ( aux_app_lid[0].equals("C") && aux_app_lid.length == 6 ) {
					JsonObjNewData.put( "aux_app_tipo", aux_app_lid[0] );
					JsonObjNewData.put( "aux_app_cd_agenda", aux_app_lid[1] );
					JsonObjNewData.put( "aux_app_dt_agenda", aux_app_lid[2] );	
					JsonObjNewData.put( "aux_app_hr_agenda", aux_app_lid[3] );	
					JsonObjNewData.put( "aux_app_nr_seq_hora", aux_app_lid[4] );	
					JsonObjNewData.put( "aux_app_ie_status", aux_app_lid[5] );
					JsonObjValidateFilters.put( "newData" , JsonObjNewData );	
				//Cancelamento de consulta e cancelamento de exames
				} else if ( (aux_app_lid[0].equals("CC") || 
						aux_app_lid[0].equals("E")) &&
						aux_app_lid.length == 5 ) {

					JsonObjNewData.put( "aux_app_tipo", aux_app_lid[0] );
					JsonObjNewData.put( "aux_app_cd_agenda", aux_app_lid[1] );
					JsonObjNewData.put( "aux_app_dt_agenda", aux_app_lid[2] );
					JsonObjNewData.put( "aux_app_hr_inicio", aux_app_lid[3] );
					JsonObjNewData.put( "aux_app_ie_status", aux_app_lid[4] );
					JsonObjValidateFilters.put( "newData" , JsonObjNewData );

					//Algo mais
				} else {
					JsonObjValidateFilters.put( "Error.2" , "Invalid Format" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The \w pass removes ASCII letters, digits and underscore. The first digit pass is covered by
	 * it, so the allowed set is [A-Za-z0-9_].
	 */
	public static JSONObject checkSolution_id( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "solution_id";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\w+", "" ); //letras, numeros e sublinhados

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The allowed set is [A-Za-z0-9_], the same as checkSolution_id.
	 */
	public static JSONObject checkCheckin_code( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "checkin_code";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\w+", "" ); //letras, numeros e sublinhados

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Accepts a date with time, "dd/MM/yyyy HH:mm:ss". Example: "01/02/2020 08:00:00". The single
	 * space between date and time is allowed by the filter.
	 */
	public static JSONObject checkCheckin_date( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "checkin_date";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );
				aux_filter = aux_filter.replaceAll( "\\ ", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy HH:mm:ss" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Only uppercase letters pass the filter, and the value must then be exactly "ADD" or
	 * "CANCEL".
	 */
	public static JSONObject checkNotifyPayment_action( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "action";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				aux_filter = aux_filter_value.replaceAll( "[A-Z]+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else if ( !( aux_filter_value.equals("ADD") || aux_filter_value.equals("CANCEL") ) ) {
					JsonObjValidateFilters.put( "Error.7" , "Invalid Action" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Same "dd/MM/yyyy HH:mm:ss" rule as checkCheckin_date, applied to "payed".
	 */
	public static JSONObject checkNotifyPayment_payed( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "payed";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );
				aux_filter = aux_filter.replaceAll( "\\/", "" );
				aux_filter = aux_filter.replaceAll( "\\ ", "" );
				aux_filter = aux_filter.replaceAll( "\\:", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Validação formato
					if ( ! Tools.isDateValid( aux_filter_value , "dd/MM/yyyy HH:mm:ss" ) ) {
						JsonObjValidateFilters.put( "Error.4" , "Invalid Date" );
						JsonObjValidateFilters.put( "Error" , "true" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The amount uses a comma as decimal mark. Example: "12,50" becomes 12.50 for the parse check.
	 * A dot is rejected by the character filter.
	 */
	public static JSONObject checkNotifyPayment_amount( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "amount";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números e virgulas do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\,", "" ); //todas as virgulas

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					// Valida se o campo é um double /float ou inteiro
					boolean numeric = true;

					try {
						// The comma is turned into a dot only for this parse check. "Value" keeps
						// the original text. Input like "1,2,3" passes the filter but fails here.
						Double.parseDouble( aux_filter_value.replace(',','.') );
					} catch ( NumberFormatException e ) {
						numeric = false;
					}

					//Campo não é numerico
					if ( !numeric ) {
						JsonObjValidateFilters.put( "Error" , "true" );
						// A failed parse is reported under "Validate Filters: amount", not a
						// numbered Error key. Only "Error" marks it as failed.
						JsonObjValidateFilters.put( "Validate Filters: " + aux_filter_name , "Invalid Number" );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The allowed set is [A-Za-z0-9_], the same as checkSolution_id.
	 */
	public static JSONObject checkNotifyPayment_ext_id( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "ext_id";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os caracteres permitidos do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" ); //todos os numeros
				aux_filter = aux_filter.replaceAll( "\\w+", "" ); //letras, numeros e sublinhados

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Reads the key "document_lid" and accepts digits only.
	 */
	public static JSONObject checkNotifyPayment_doc_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "document_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Any run of uppercase letters passes. The words themselves are not checked against a list.
	 */
	public static JSONObject checkApp_status( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "app_status";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				aux_filter = aux_filter_value.replaceAll( "[A-Z]+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} 
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Uppercase letters and underscores pass the filter. The value must then be exactly "ADD",
	 * "CANCEL" or "UPDATE_STATUS".
	 */
	public static JSONObject checkUpdateApp_notes_action( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "notes_action";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				aux_filter = aux_filter_value.replaceAll( "[A-Z]+", "" );
				// The underscore must be allowed here, or "UPDATE_STATUS" would be rejected before
				// the word check.
				aux_filter = aux_filter.replaceAll( "_", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else if ( !( aux_filter_value.equals("ADD") || aux_filter_value.equals("CANCEL") || aux_filter_value.equals("UPDATE_STATUS") ) ) {
					JsonObjValidateFilters.put( "Error.7" , "Invalid Action" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * No content check. Any non-empty text is accepted and echoed as "Value".
	 */
	public static JSONObject checkUpdateApp_notes_name( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "notes_name";
		String aux_filter_value = jData.optString( aux_filter_name );

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * No content check. Only presence is enforced, and only when notNull is true.
	 */
	public static JSONObject checkUpdateApp_notes_type( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "notes_type";
		String aux_filter_value = jData.optString( aux_filter_name );

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {
				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * No content check. Only presence is enforced, and only when notNull is true.
	 */
	public static JSONObject checkUpdateApp_resource_notes( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "resource_notes";
		String aux_filter_value = jData.optString( aux_filter_name );

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {
				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * The value must be digits only, and also decode as Base64. Digit strings whose length is not
	 * a valid Base64 length, such as "123", fail with Error.8.
	 */
	public static JSONObject checkUpdateApp_notes_lid( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "notes_lid";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//Para saber se está em base64 
					try {
						// Only the decode's success matters. The decoded bytes are discarded, and
						// any exception counts as a failure.
						Base64.getDecoder().decode( jData.get( aux_filter_name ).toString() );
					} catch (Exception ex) {
						JsonObjValidateFilters.put( "Error.8" , "Invalid DATA ( Base64) " );
						JsonObjValidateFilters.put( "Error" , "true"  );
					}
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Digits only, capped by "class_max_return" from the same jData. A zero value skips the cap.
	 */
	public static JSONObject checkMax_results( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "max_results";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				//Removendo os números do valor
				aux_filter = aux_filter_value.replaceAll( "\\d+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else {
					//O valor informado não pode ultrapassar o máximo de retornos da classe
					if ( jData.optInt( "max_results", 0 ) > 0 && // IF maior que zero
							jData.optInt( "max_results" , 0 ) > jData.optInt( "class_max_return" ) ) {
						// The cap error reuses the key Error.1 and includes the limit in its text,
						// for example "Invalid Value ( max: 20 )".
						JsonObjValidateFilters.put( "Error.1" , "Invalid Value ( max: " + jData.optInt( "class_max_return", 0 ) + " )" );
						JsonObjValidateFilters.put( "Error" , "true" );
					} 
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}


	/**
	 * Uppercase letters only, and the value must then be exactly "CPF" or "PASSPORT". Any other
	 * uppercase word gets Error.7.
	 */
	public static JSONObject checkApp_user_id_type( JSONObject jData, Boolean notNull ) {
		JSONObject JsonObjValidateFilters = new JSONObject();

		//Variaveis auxiliares
		String aux_filter_name = "user_id_type";
		String aux_filter_value = jData.optString( aux_filter_name );
		String aux_filter = "";

		//Preparando o array com os erros	
		JsonObjValidateFilters.put( "Input" , aux_filter_name );

		try {
			if ( ! jData.optString( aux_filter_name ).isEmpty() ) {

				aux_filter = aux_filter_value.replaceAll( "[A-Z]+", "" );

				//Montando o array com o valor a ser retornado
				JsonObjValidateFilters.put( "Value" , aux_filter_value );

				//Verificação dos caracteres do campo
				if ( aux_filter.length() > 0 ) {
					JsonObjValidateFilters.put( "Error.1" , "Invalid Characters" );
					JsonObjValidateFilters.put( "Error" , "true" );
				} else if ( !( aux_filter_value.equals("CPF") || aux_filter_value.equals("PASSPORT") ) ) {
					JsonObjValidateFilters.put( "Error.7" , "Invalid ID TYPE" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			} else { 
				JsonObjValidateFilters.put( "Value" , "Not Set" );

				//O campo é obrigatorio porem não foi informado
				if ( notNull.equals(true) ) {
					JsonObjValidateFilters.put( "Error.3" , "Not Set" );
					JsonObjValidateFilters.put( "Error" , "true" );
				}
			}
		} catch (JSONException ex ) {
			JsonObjValidateFilters.put( "Error.99" , "ERROR VALIDANTING FILTER" );
			JsonObjValidateFilters.put( "Error" , "true" );
		}

		return JsonObjValidateFilters;
	}
}
