/*
 * Maps 38 layout resource ids and root-view tag strings to new binding objects, and maps small
 * binding-property ids to property names. A caller can turn a root tag such as
 * "layout/login_prompt_0" into an R.layout id with getLayoutId, then pass that id and the inflated
 * root view to getDataBinder. getDataBinder turns the id into a private constant from 1 to 38
 * through INTERNAL_LAYOUT_ID_LOOKUP, switches on it, checks the view's tag and constructs the
 * matching BindingImpl. Static initializers fill every lookup table once, and after that the
 * methods only read them. convertBrIdToString answers from InnerBrLookup, and collectDependencies
 * reports one further mapper from the androidx data-binding library.
 */
package com.pelnenix.bearing;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.databinding.AppointmentDetailRowAttendeesBindingImpl;
import com.pelnenix.bearing.databinding.AttendeeChipLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeePickerLayoutBindingImpl;
import com.pelnenix.bearing.databinding.AttendeesListItemBindingImpl;
import com.pelnenix.bearing.databinding.DialogEditCustomScheduleEventBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownLayoutBindingImpl;
import com.pelnenix.bearing.databinding.EventCountdownUnitBindingImpl;
import com.pelnenix.bearing.databinding.EventLockupLayoutBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardContactVerticalBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardFeaturedSponsorsItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardPersonBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardPersonVerticalBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleActionBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardScheduleBaseBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleHorizontalListItemBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextActionContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextButtonContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleTextContentBindingImpl;
import com.pelnenix.bearing.databinding.GuideCardSimpleVerticalListItemBindingImpl;
import com.pelnenix.bearing.databinding.InvitationsListItemBindingImpl;
import com.pelnenix.bearing.databinding.ListItemMyContactPendingContactBindingImpl;
import com.pelnenix.bearing.databinding.LoginPromptBindingImpl;
import com.pelnenix.bearing.databinding.MeListItemBindingImpl;
import com.pelnenix.bearing.databinding.MeListLayoutBindingImpl;
import com.pelnenix.bearing.databinding.MoreListItemBindingImpl;
import com.pelnenix.bearing.databinding.NaxGuideLayoutBindingImpl;
import com.pelnenix.bearing.databinding.PdfViewerLayoutBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinkItemBindingImpl;
import com.pelnenix.bearing.databinding.QuickLinksLayoutBindingImpl;
import com.pelnenix.bearing.databinding.SecureLoginPromptBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostActivityBindingImpl;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBindingImpl;
import com.pelnenix.bearing.databinding.ViewAppointmentDetailMainSectionBindingImpl;
import com.pelnenix.bearing.databinding.ViewLaunchButtonBindingImpl;
import com.pelnenix.bearing.databinding.ViewMeHeaderBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselHorizontalBindingImpl;
import com.pelnenix.bearing.databinding.ViewPersonCarouselVerticalBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the androidx DataBinderMapper contract with no instance fields. Every method answers
 * only from static tables or builds new objects, so all instances behave the same.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Constants start at 1, not 0, because SparseIntArray.get returns 0 for a missing key, and
   * getDataBinder treats 0 as "not one of these layouts". Each value must stay distinct and appear
   * in exactly one put in the static block and one case in the switch. A reused number would send
   * two layouts to the same case.
   */
  private static final int LAYOUT_APPOINTMENTDETAILROWATTENDEES = 1;

  private static final int LAYOUT_ATTENDEECHIPLAYOUT = 2;

  private static final int LAYOUT_ATTENDEEPICKERLAYOUT = 3;

  private static final int LAYOUT_ATTENDEESLISTITEM = 4;

  private static final int LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT = 5;

  private static final int LAYOUT_EVENTCOUNTDOWNLAYOUT = 6;

  private static final int LAYOUT_EVENTCOUNTDOWNUNIT = 7;

  private static final int LAYOUT_EVENTLOCKUPLAYOUT = 8;

  private static final int LAYOUT_GUIDECARDBASE = 9;

  private static final int LAYOUT_GUIDECARDCONTACTVERTICAL = 10;

  private static final int LAYOUT_GUIDECARDFEATUREDSPONSORSITEM = 11;

  private static final int LAYOUT_GUIDECARDPERSONBASE = 12;

  private static final int LAYOUT_GUIDECARDPERSONVERTICAL = 13;

  private static final int LAYOUT_GUIDECARDSCHEDULEACTION = 14;

  private static final int LAYOUT_GUIDECARDSCHEDULEBASE = 15;

  private static final int LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM = 16;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT = 17;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT = 18;

  private static final int LAYOUT_GUIDECARDSIMPLETEXTCONTENT = 19;

  private static final int LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM = 20;

  private static final int LAYOUT_INVITATIONSLISTITEM = 21;

  private static final int LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT = 22;

  private static final int LAYOUT_LOGINPROMPT = 23;

  private static final int LAYOUT_MELISTITEM = 24;

  private static final int LAYOUT_MELISTLAYOUT = 25;

  private static final int LAYOUT_MORELISTITEM = 26;

  private static final int LAYOUT_NAXGUIDELAYOUT = 27;

  private static final int LAYOUT_PDFVIEWERLAYOUT = 28;

  private static final int LAYOUT_QUICKLINKITEM = 29;

  private static final int LAYOUT_QUICKLINKSLAYOUT = 30;

  private static final int LAYOUT_SECURELOGINPROMPT = 31;

  private static final int LAYOUT_SOCIALPOSTACTIVITY = 32;

  private static final int LAYOUT_SOCIALPOSTPHOTOFRAGMENT = 33;

  private static final int LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION = 34;

  private static final int LAYOUT_VIEWLAUNCHBUTTON = 35;

  private static final int LAYOUT_VIEWMEHEADER = 36;

  private static final int LAYOUT_VIEWPERSONCAROUSELHORIZONTAL = 37;

  /**
   * The highest constant, 38, equals the number of layouts. It is also the initial capacity given
   * to INTERNAL_LAYOUT_ID_LOOKUP and InnerLayoutIdLookup.sKeys. That capacity is only a sizing
   * hint, so a table with more entries still works.
   */
  private static final int LAYOUT_VIEWPERSONCAROUSELVERTICAL = 38;

  /**
   * Maps each R.layout id to one of the constants above, so getDataBinder can switch on a small
   * int from 1 to 38 instead of on resource ids.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(38);

  static {
    // The static block runs once, when the class is first initialised and before any method can
    // read the table. For example, R.layout.login_prompt is stored with 23, which later selects
    // the LAYOUT_LOGINPROMPT case. Android resource ids are distinct, so no put here overwrites
    // another layout's entry.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.appointment_detail_row_attendees, LAYOUT_APPOINTMENTDETAILROWATTENDEES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.attendee_chip_layout, LAYOUT_ATTENDEECHIPLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.attendee_picker_layout, LAYOUT_ATTENDEEPICKERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.attendees_list_item, LAYOUT_ATTENDEESLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event, LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.event_countdown_layout, LAYOUT_EVENTCOUNTDOWNLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.event_countdown_unit, LAYOUT_EVENTCOUNTDOWNUNIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.event_lockup_layout, LAYOUT_EVENTLOCKUPLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_base, LAYOUT_GUIDECARDBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_contact_vertical, LAYOUT_GUIDECARDCONTACTVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_featured_sponsors_item, LAYOUT_GUIDECARDFEATUREDSPONSORSITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_person_base, LAYOUT_GUIDECARDPERSONBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_person_vertical, LAYOUT_GUIDECARDPERSONVERTICAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_schedule_action, LAYOUT_GUIDECARDSCHEDULEACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_schedule_base, LAYOUT_GUIDECARDSCHEDULEBASE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_simple_horizontal_list_item, LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_simple_text_action_content, LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_simple_text_button_content, LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_simple_text_content, LAYOUT_GUIDECARDSIMPLETEXTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.guide_card_simple_vertical_list_item, LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.invitations_list_item, LAYOUT_INVITATIONSLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact, LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.login_prompt, LAYOUT_LOGINPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.me_list_item, LAYOUT_MELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.me_list_layout, LAYOUT_MELISTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.more_list_item, LAYOUT_MORELISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.nax_guide_layout, LAYOUT_NAXGUIDELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.pdf_viewer_layout, LAYOUT_PDFVIEWERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.quick_link_item, LAYOUT_QUICKLINKITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.quick_links_layout, LAYOUT_QUICKLINKSLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.secure_login_prompt, LAYOUT_SECURELOGINPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.social_post_activity, LAYOUT_SOCIALPOSTACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.social_post_photo_fragment, LAYOUT_SOCIALPOSTPHOTOFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.view_appointment_detail_main_section, LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.view_launch_button, LAYOUT_VIEWLAUNCHBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.view_me_header, LAYOUT_VIEWMEHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.view_person_carousel_horizontal, LAYOUT_VIEWPERSONCAROUSELHORIZONTAL);
    // Each layout registered in this block also needs a tag string in InnerLayoutIdLookup. A
    // layout listed here but missing there could still be bound by id, yet getLayoutId would
    // return 0 for its tag.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.pelnenix.bearing.R.layout.view_person_carousel_vertical, LAYOUT_VIEWPERSONCAROUSELVERTICAL);
  }

  /**
   * Returns a new binding for the root view when layoutId is one of the 38 known layouts, and null
   * when it is not. For a known layout, the view's tag acts as a second key: it must be non-null
   * and equal that layout's exact "layout/<name>_0" string, or the method throws. A caller can
   * therefore tell an unknown layout (null) from a known layout with the wrong or missing tag
   * (exception).
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields SparseIntArray's default of 0. The method then skips the tag
    // check entirely and reaches the final return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only after the id has matched, so views from layouts not in the table may
      // carry no tag without causing an error.
      final Object tag = view.getTag();
      if(tag == null) {
        // For a listed layout, a missing tag is a hard failure rather than a null result.
        throw new RuntimeException("view must have a tag");
      }
      // Every case has the same shape. It compares one string constant with the tag by calling
      // equals on the constant, which gives false rather than throwing when the tag is not a
      // String. It then either constructs the BindingImpl with the component and view, or throws
      // IllegalArgumentException naming the layout and echoing the received tag.
      switch(localizedLayoutId) {
        case  LAYOUT_APPOINTMENTDETAILROWATTENDEES: {
          // A view passed with layoutId R.layout.appointment_detail_row_attendees and tagged
          // "layout/appointment_detail_row_attendees_0" gets a new
          // AppointmentDetailRowAttendeesBindingImpl. The same call with the tag
          // "layout/attendee_chip_layout_0" throws here, even though that tag is valid for case 2.
          // The case is chosen by layoutId, not by tag.
          if("layout/appointment_detail_row_attendees_0".equals(tag)) {
            // Each call constructs a fresh binding and nothing is cached, so two calls for the
            // same view yield two distinct instances.
            return new AppointmentDetailRowAttendeesBindingImpl(component, view);
          }
          // The message is built by string concatenation, which uses the tag's toString. A
          // non-String tag therefore appears as whatever its toString returns.
          throw new IllegalArgumentException("The tag for appointment_detail_row_attendees is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEECHIPLAYOUT: {
          if("layout/attendee_chip_layout_0".equals(tag)) {
            return new AttendeeChipLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_chip_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEEPICKERLAYOUT: {
          if("layout/attendee_picker_layout_0".equals(tag)) {
            return new AttendeePickerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendee_picker_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ATTENDEESLISTITEM: {
          if("layout/attendees_list_item_0".equals(tag)) {
            return new AttendeesListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for attendees_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGEDITCUSTOMSCHEDULEEVENT: {
          if("layout/dialog_edit_custom_schedule_event_0".equals(tag)) {
            return new DialogEditCustomScheduleEventBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_custom_schedule_event is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTCOUNTDOWNLAYOUT: {
          if("layout/event_countdown_layout_0".equals(tag)) {
            return new EventCountdownLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTCOUNTDOWNUNIT: {
          if("layout/event_countdown_unit_0".equals(tag)) {
            return new EventCountdownUnitBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_countdown_unit is invalid. Received: " + tag);
        }
        case  LAYOUT_EVENTLOCKUPLAYOUT: {
          if("layout/event_lockup_layout_0".equals(tag)) {
            return new EventLockupLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for event_lockup_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDBASE: {
          if("layout/guide_card_base_0".equals(tag)) {
            return new GuideCardBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDCONTACTVERTICAL: {
          if("layout/guide_card_contact_vertical_0".equals(tag)) {
            return new GuideCardContactVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_contact_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDFEATUREDSPONSORSITEM: {
          if("layout/guide_card_featured_sponsors_item_0".equals(tag)) {
            return new GuideCardFeaturedSponsorsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_featured_sponsors_item is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDPERSONBASE: {
          if("layout/guide_card_person_base_0".equals(tag)) {
            return new GuideCardPersonBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_person_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDPERSONVERTICAL: {
          if("layout/guide_card_person_vertical_0".equals(tag)) {
            return new GuideCardPersonVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_person_vertical is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSCHEDULEACTION: {
          if("layout/guide_card_schedule_action_0".equals(tag)) {
            return new GuideCardScheduleActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_action is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSCHEDULEBASE: {
          if("layout/guide_card_schedule_base_0".equals(tag)) {
            return new GuideCardScheduleBaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_schedule_base is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLEHORIZONTALLISTITEM: {
          if("layout/guide_card_simple_horizontal_list_item_0".equals(tag)) {
            return new GuideCardSimpleHorizontalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_horizontal_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTACTIONCONTENT: {
          if("layout/guide_card_simple_text_action_content_0".equals(tag)) {
            return new GuideCardSimpleTextActionContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_action_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTBUTTONCONTENT: {
          if("layout/guide_card_simple_text_button_content_0".equals(tag)) {
            return new GuideCardSimpleTextButtonContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_button_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLETEXTCONTENT: {
          if("layout/guide_card_simple_text_content_0".equals(tag)) {
            return new GuideCardSimpleTextContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_text_content is invalid. Received: " + tag);
        }
        case  LAYOUT_GUIDECARDSIMPLEVERTICALLISTITEM: {
          if("layout/guide_card_simple_vertical_list_item_0".equals(tag)) {
            return new GuideCardSimpleVerticalListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for guide_card_simple_vertical_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_INVITATIONSLISTITEM: {
          if("layout/invitations_list_item_0".equals(tag)) {
            return new InvitationsListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for invitations_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_LISTITEMMYCONTACTPENDINGCONTACT: {
          if("layout/list_item_my_contact_pending_contact_0".equals(tag)) {
            return new ListItemMyContactPendingContactBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for list_item_my_contact_pending_contact is invalid. Received: " + tag);
        }
        case  LAYOUT_LOGINPROMPT: {
          if("layout/login_prompt_0".equals(tag)) {
            return new LoginPromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for login_prompt is invalid. Received: " + tag);
        }
        case  LAYOUT_MELISTITEM: {
          if("layout/me_list_item_0".equals(tag)) {
            return new MeListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for me_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_MELISTLAYOUT: {
          if("layout/me_list_layout_0".equals(tag)) {
            return new MeListLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for me_list_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_MORELISTITEM: {
          if("layout/more_list_item_0".equals(tag)) {
            return new MoreListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for more_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_NAXGUIDELAYOUT: {
          if("layout/nax_guide_layout_0".equals(tag)) {
            return new NaxGuideLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for nax_guide_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_PDFVIEWERLAYOUT: {
          if("layout/pdf_viewer_layout_0".equals(tag)) {
            return new PdfViewerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pdf_viewer_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_QUICKLINKITEM: {
          if("layout/quick_link_item_0".equals(tag)) {
            return new QuickLinkItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_link_item is invalid. Received: " + tag);
        }
        case  LAYOUT_QUICKLINKSLAYOUT: {
          if("layout/quick_links_layout_0".equals(tag)) {
            return new QuickLinksLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_links_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_SECURELOGINPROMPT: {
          if("layout/secure_login_prompt_0".equals(tag)) {
            return new SecureLoginPromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for secure_login_prompt is invalid. Received: " + tag);
        }
        case  LAYOUT_SOCIALPOSTACTIVITY: {
          if("layout/social_post_activity_0".equals(tag)) {
            return new SocialPostActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_SOCIALPOSTPHOTOFRAGMENT: {
          if("layout/social_post_photo_fragment_0".equals(tag)) {
            return new SocialPostPhotoFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_post_photo_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWAPPOINTMENTDETAILMAINSECTION: {
          if("layout/view_appointment_detail_main_section_0".equals(tag)) {
            return new ViewAppointmentDetailMainSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_appointment_detail_main_section is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWLAUNCHBUTTON: {
          if("layout/view_launch_button_0".equals(tag)) {
            return new ViewLaunchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_launch_button is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWMEHEADER: {
          if("layout/view_me_header_0".equals(tag)) {
            return new ViewMeHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_me_header is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWPERSONCAROUSELHORIZONTAL: {
          if("layout/view_person_carousel_horizontal_0".equals(tag)) {
            return new ViewPersonCarouselHorizontalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_horizontal is invalid. Received: " + tag);
        }
        // The last case. A constant added to INTERNAL_LAYOUT_ID_LOOKUP without a case of its own
        // would fall out of the switch to return null, so that layout would silently get no
        // binding.
        case  LAYOUT_VIEWPERSONCAROUSELVERTICAL: {
          if("layout/view_person_carousel_vertical_0".equals(tag)) {
            return new ViewPersonCarouselVerticalBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_person_carousel_vertical is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for ids absent from INTERNAL_LAYOUT_ID_LOOKUP. Every current constant from 1 to
    // 38 has a case that either returns a binding or throws.
    return null;
  }

  /**
   * Overload taking an array of root views. It returns null for a null or empty array, and it also
   * ends in null for every other input, because no branch here builds a binding from several
   * views. Its only check is that, for a known layoutId, the first view carries a tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // This guard runs first so that views[0] below cannot fail on a null or zero-length array.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is examined; the other elements of the array are never read.
      final Object tag = views[0].getTag();
      if(tag == null) {
        // This is the same failure as in the single-view overload. A correctly tagged first view
        // still leads to null below.
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverses the tag check in getDataBinder by turning a root tag string back into its R.layout
   * id. Unknown and null tags give 0, the same not-found value the SparseIntArray lookup uses.
   * Android never assigns 0 as a resource id, so passing that 0 on to getDataBinder leads to null
   * there.
   */
  @Override
  public int getLayoutId(String tag) {
    // HashMap accepts a null key and would simply return null for it, so this guard only
    // short-circuits to the same 0 result.
    if (tag == null) {
      return 0;
    }
    // The match is exact and case-sensitive. "layout/quick_link_item_0" returns
    // R.layout.quick_link_item, while "layout/quick_link_item_1" and "layout/quick_link_item" are
    // not keys and give 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The value is unboxed only after the null test, so a missing key cannot raise
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the property name registered for a binding id: 30 gives "label" and 0 gives "_all".
   * Any id outside 0 to 56 gives null, because SparseArray.get returns null for a missing key, and
   * that null goes straight back to the caller.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Builds a new list on every call, holding one newly constructed mapper from the androidx
   * base-adapters package. The initial capacity of 1 matches that single entry.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The name is fully qualified because its simple name is the same as this class's, so an
    // import or unqualified name would refer to this class instead.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Keeping the table in a nested class means Java initialises it only when sKeys is first
   * touched, which here is the first convertBrIdToString call, rather than when the outer class
   * loads.
   */
  private static class InnerBrLookup {
    /**
     * The 57 keys run contiguously from 0 to 56, and after "_all" the names are in ascending
     * case-sensitive order. The capacity of 57 matches that count.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(57);

    static {
      // Key 0 holds "_all", so converting id 0 gives that name rather than null.
      sKeys.put(0, "_all");
      sKeys.put(1, "assetUrl");
      sKeys.put(2, "attendee");
      sKeys.put(3, "badgeCount");
      sKeys.put(4, "badgeCountDisplay");
      sKeys.put(5, "badgeCountVisbility");
      sKeys.put(6, "badged");
      sKeys.put(7, "card");
      sKeys.put(8, "charCount");
      sKeys.put(9, "charCountTextColor");
      sKeys.put(10, "clickHandler");
      sKeys.put(11, "compact");
      sKeys.put(12, "days");
      sKeys.put(13, "daysLabel");
      sKeys.put(14, "description");
      sKeys.put(15, "endDate");
      sKeys.put(16, "endTime");
      sKeys.put(17, "handlers");
      sKeys.put(18, "hint");
      sKeys.put(19, "hours");
      sKeys.put(20, "hoursLabel");
      sKeys.put(21, "icon");
      sKeys.put(22, "iconName");
      sKeys.put(23, "imageSource");
      sKeys.put(24, "imageUrl");
      sKeys.put(25, "imageVisibility");
      sKeys.put(26, "invitees");
      sKeys.put(27, "isLastListItem");
      sKeys.put(28, "isRemovable");
      sKeys.put(29, "itemViewModel");
      sKeys.put(30, "label");
      sKeys.put(31, "location");
      sKeys.put(32, "minutes");
      sKeys.put(33, "minutesLabel");
      sKeys.put(34, "newScheduleItem");
      sKeys.put(35, "oid");
      sKeys.put(36, "onClickListener");
      sKeys.put(37, "photoBoxVisibility");
      sKeys.put(38, "seconds");
      sKeys.put(39, "secondsLabel");
      sKeys.put(40, "secureViewModel");
      sKeys.put(41, "startDate");
      sKeys.put(42, "startTime");
      sKeys.put(43, "subText");
      sKeys.put(44, "submitButtonBackgroundColor");
      sKeys.put(45, "submitButtonEnabled");
      sKeys.put(46, "submitButtonTextColor");
      sKeys.put(47, "tag");
      sKeys.put(48, "text");
      sKeys.put(49, "thumbnail");
      sKeys.put(50, "timeZoneHeaderText");
      sKeys.put(51, "title");
      sKeys.put(52, "usableReminders");
      sKeys.put(53, "userAuthenticated");
      sKeys.put(54, "userIconUrl");
      sKeys.put(55, "value");
      // The last key is 56, so any id from 57 upward, or any negative id, converts to null.
      sKeys.put(56, "viewModel");
    }
  }

  /**
   * Uses the same lazy nested-class pattern: the HashMap is built on the first getLayoutId call
   * with a non-null tag. Its 38 keys are exactly the strings compared in getDataBinder's switch,
   * each paired with the R.layout id that INTERNAL_LAYOUT_ID_LOOKUP maps to the matching constant.
   * A tag taken from a view therefore round-trips: tag to R.layout id here, to a constant there,
   * to the case that accepts that same tag.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(38);

    static {
      // Example round trip: "layout/appointment_detail_row_attendees_0" gives
      // R.layout.appointment_detail_row_attendees here. INTERNAL_LAYOUT_ID_LOOKUP turns that id
      // into 1, and case 1 accepts the same tag and builds
      // AppointmentDetailRowAttendeesBindingImpl.
      sKeys.put("layout/appointment_detail_row_attendees_0", com.pelnenix.bearing.R.layout.appointment_detail_row_attendees);
      sKeys.put("layout/attendee_chip_layout_0", com.pelnenix.bearing.R.layout.attendee_chip_layout);
      sKeys.put("layout/attendee_picker_layout_0", com.pelnenix.bearing.R.layout.attendee_picker_layout);
      sKeys.put("layout/attendees_list_item_0", com.pelnenix.bearing.R.layout.attendees_list_item);
      sKeys.put("layout/dialog_edit_custom_schedule_event_0", com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event);
      sKeys.put("layout/event_countdown_layout_0", com.pelnenix.bearing.R.layout.event_countdown_layout);
      sKeys.put("layout/event_countdown_unit_0", com.pelnenix.bearing.R.layout.event_countdown_unit);
      sKeys.put("layout/event_lockup_layout_0", com.pelnenix.bearing.R.layout.event_lockup_layout);
      sKeys.put("layout/guide_card_base_0", com.pelnenix.bearing.R.layout.guide_card_base);
      sKeys.put("layout/guide_card_contact_vertical_0", com.pelnenix.bearing.R.layout.guide_card_contact_vertical);
      sKeys.put("layout/guide_card_featured_sponsors_item_0", com.pelnenix.bearing.R.layout.guide_card_featured_sponsors_item);
      sKeys.put("layout/guide_card_person_base_0", com.pelnenix.bearing.R.layout.guide_card_person_base);
      sKeys.put("layout/guide_card_person_vertical_0", com.pelnenix.bearing.R.layout.guide_card_person_vertical);
      sKeys.put("layout/guide_card_schedule_action_0", com.pelnenix.bearing.R.layout.guide_card_schedule_action);
      sKeys.put("layout/guide_card_schedule_base_0", com.pelnenix.bearing.R.layout.guide_card_schedule_base);
      sKeys.put("layout/guide_card_simple_horizontal_list_item_0", com.pelnenix.bearing.R.layout.guide_card_simple_horizontal_list_item);
      sKeys.put("layout/guide_card_simple_text_action_content_0", com.pelnenix.bearing.R.layout.guide_card_simple_text_action_content);
      sKeys.put("layout/guide_card_simple_text_button_content_0", com.pelnenix.bearing.R.layout.guide_card_simple_text_button_content);
      sKeys.put("layout/guide_card_simple_text_content_0", com.pelnenix.bearing.R.layout.guide_card_simple_text_content);
      sKeys.put("layout/guide_card_simple_vertical_list_item_0", com.pelnenix.bearing.R.layout.guide_card_simple_vertical_list_item);
      sKeys.put("layout/invitations_list_item_0", com.pelnenix.bearing.R.layout.invitations_list_item);
      sKeys.put("layout/list_item_my_contact_pending_contact_0", com.pelnenix.bearing.R.layout.list_item_my_contact_pending_contact);
      sKeys.put("layout/login_prompt_0", com.pelnenix.bearing.R.layout.login_prompt);
      sKeys.put("layout/me_list_item_0", com.pelnenix.bearing.R.layout.me_list_item);
      sKeys.put("layout/me_list_layout_0", com.pelnenix.bearing.R.layout.me_list_layout);
      sKeys.put("layout/more_list_item_0", com.pelnenix.bearing.R.layout.more_list_item);
      sKeys.put("layout/nax_guide_layout_0", com.pelnenix.bearing.R.layout.nax_guide_layout);
      sKeys.put("layout/pdf_viewer_layout_0", com.pelnenix.bearing.R.layout.pdf_viewer_layout);
      sKeys.put("layout/quick_link_item_0", com.pelnenix.bearing.R.layout.quick_link_item);
      sKeys.put("layout/quick_links_layout_0", com.pelnenix.bearing.R.layout.quick_links_layout);
      sKeys.put("layout/secure_login_prompt_0", com.pelnenix.bearing.R.layout.secure_login_prompt);
      sKeys.put("layout/social_post_activity_0", com.pelnenix.bearing.R.layout.social_post_activity);
      sKeys.put("layout/social_post_photo_fragment_0", com.pelnenix.bearing.R.layout.social_post_photo_fragment);
      sKeys.put("layout/view_appointment_detail_main_section_0", com.pelnenix.bearing.R.layout.view_appointment_detail_main_section);
      sKeys.put("layout/view_launch_button_0", com.pelnenix.bearing.R.layout.view_launch_button);
      sKeys.put("layout/view_me_header_0", com.pelnenix.bearing.R.layout.view_me_header);
      sKeys.put("layout/view_person_carousel_horizontal_0", com.pelnenix.bearing.R.layout.view_person_carousel_horizontal);
      // The tag strings here and in the switch must change together. If only one side changes,
      // getLayoutId would still find an id for the tag on the view, but getDataBinder would throw
      // IllegalArgumentException for that same view.
      sKeys.put("layout/view_person_carousel_vertical_0", com.pelnenix.bearing.R.layout.view_person_carousel_vertical);
    }
  }
}
